/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pairs of an input port and an output port of the same name ("name 1", "name 2", …); a new pair
 * is added when the last one gets connected.
 */
public class PortPairExtender extends AbstractPortExtender {

	/** An input port and the output port it is paired with. */
	public static class PortPair {

		private final InputPort inputPort;
		private final OutputPort outputPort;

		public PortPair(InputPort inputPort, OutputPort outputPort) {
			this.inputPort = inputPort;
			this.outputPort = outputPort;
		}

		public InputPort getInputPort() {
			return inputPort;
		}

		public OutputPort getOutputPort() {
			return outputPort;
		}
	}

	private final MetaData preconditionMetaData;

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this(name, inPorts, outPorts, null);
	}

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, MetaData preconditionMetaData) {
		super(name, Arrays.asList(inPorts, outPorts));
		this.preconditionMetaData = preconditionMetaData;
	}

	@Override
	protected void portCreated(Port port) {
		if (preconditionMetaData != null && port instanceof InputPort) {
			((InputPort) port).addPrecondition(new SimplePrecondition((InputPort) port, preconditionMetaData, false));
		}
	}

	public List<PortPair> getManagedPairs() {
		List<PortPair> pairs = new ArrayList<>();
		for (List<Port> row : getRows()) {
			pairs.add(new PortPair((InputPort) row.get(0), (OutputPort) row.get(1)));
		}
		return pairs;
	}

	/** @return the data at the input ports, those without data left out */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {
		List<T> result = new ArrayList<>();
		for (PortPair pair : getManagedPairs()) {
			T data = pair.getInputPort().getDataOrNull(desiredClass);
			if (data != null) {
				result.add(data);
			}
		}
		return result;
	}

	/** Delivers the data of each input port to its output port. */
	public void passDataThrough() {
		for (PortPair pair : getManagedPairs()) {
			pair.getOutputPort().deliver(pair.getInputPort().getAnyDataOrNull());
		}
	}

	/** @return a rule handing the meta data of each input port, changed by {@link #transformMetaData}, to its output port */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (PortPair pair : getManagedPairs()) {
				MetaData metaData = pair.getInputPort().getMetaData();
				if (metaData != null) {
					metaData = transformMetaData(metaData.clone());
					metaData.addToHistory(pair.getOutputPort());
				}
				pair.getOutputPort().deliverMD(metaData);
			}
		};
	}

	/** Changes the meta data passed through; unchanged by default. */
	protected MetaData transformMetaData(MetaData metaData) {
		return metaData;
	}
}
