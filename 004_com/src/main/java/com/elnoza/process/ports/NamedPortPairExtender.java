/*
 * Manages rows of one input port and one output port, each side with its own numbered name. The
 * base class keeps the rows; this class names the ports and exposes each row as a pair. Reading
 * the data at the inputs goes through those same pairs.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.AbstractPortExtender;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.Ports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pairs of an input port and an output port with names of their own ("in name 1" with "out name
 * 1", …); a new pair is added when the last one gets connected.
 */
public class NamedPortPairExtender extends AbstractPortExtender {

	/** An input port and the output port it is paired with. */
	public static class NamedPortPair extends PortPairExtender.PortPair {

		public NamedPortPair(InputPort inputPort, OutputPort outputPort) {
			super(inputPort, outputPort);
		}
	}

	/**
	 * Name stem for the input ports; it is also the extender's own name.
	 */
	private final String inName;
	private final String outName;
	/**
	 * Kept so getPortName can tell which side it is naming by identity.
	 */
	private final OutputPorts outPorts;

	public NamedPortPairExtender(String inName, String outName, InputPorts inPorts, OutputPorts outPorts) {
		// Input ports come first in the list, so in every row the input port sits at index 0 and
		// the output port at index 1, as getManagedPairs expects.
		super(inName, Arrays.asList(inPorts, outPorts));
		this.inName = inName;
		this.outName = outName;
		this.outPorts = outPorts;
	}

	@Override
	protected String getPortName(Ports<? extends Port> ports, int number) {
		// The stem is joined to the number with a space. For example, number 3 on the output side
		// with outName "out" gives "out 3".
		return (ports == outPorts ? outName : inName) + " " + number;
	}

	public List<NamedPortPair> getManagedPairs() {
		// Each call builds a new list of new pair objects from the current rows, so pairs from an
		// earlier call are not kept up to date.
		List<NamedPortPair> pairs = new ArrayList<>();
		for (List<Port> row : getRows()) {
			pairs.add(new NamedPortPair((InputPort) row.get(0), (OutputPort) row.get(1)));
		}
		return pairs;
	}

	/** @return the data at the input ports, those without data left out */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> result = new ArrayList<>();
		for (NamedPortPair pair : getManagedPairs()) {
			// Ports without data give null here and are skipped, so result positions need not
			// match pair positions.
			T data = pair.getInputPort().getDataOrNull(desiredClass);
			if (data != null) {
				result.add(data);
			}
		}
		return result;
	}
}
