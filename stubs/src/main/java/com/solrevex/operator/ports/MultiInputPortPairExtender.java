/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MDTransformationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of one output port and one input port in each of several input collections, all of the
 * same name ("name 1", "name 2", …); the output port takes the data of one of them. A new row is
 * added when the last one gets connected.
 */
public class MultiInputPortPairExtender extends AbstractPortExtender {

	public MultiInputPortPairExtender(String name, OutputPorts outPorts, InputPorts[] inPorts) {
		super(name, portsOfRow(outPorts, inPorts));
	}

	private static List<Ports<? extends Port>> portsOfRow(Ports<? extends Port> first, Ports<? extends Port>[] others) {
		List<Ports<? extends Port>> result = new ArrayList<>();
		result.add(first);
		result.addAll(Arrays.asList(others));
		return result;
	}

	/** Delivers the data of each input port of the collection at the index to the output port of its row. */
	public void passDataThrough(int index) {
		for (List<Port> row : getRows()) {
			((OutputPort) row.get(0)).deliver(row.get(index + 1).getAnyDataOrNull());
		}
	}

	/** @return a rule handing the meta data of the first input collection's ports to the output ports */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (List<Port> row : getRows()) {
				((OutputPort) row.get(0)).deliverMD(row.get(1).getMetaData() == null ? null : row.get(1).getMetaData().clone());
			}
		};
	}
}
