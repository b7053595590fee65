/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of one input port and one output port in each of several output collections, all of the
 * same name ("name 1", "name 2", …); a new row is added when the last one gets connected.
 */
public class MultiOutputPortPairExtender extends AbstractPortExtender {

	public MultiOutputPortPairExtender(String name, InputPorts inPorts, OutputPorts[] outPorts) {
		super(name, portsOfRow(inPorts, outPorts));
	}

	private static List<Ports<? extends Port>> portsOfRow(Ports<? extends Port> first, Ports<? extends Port>[] others) {
		List<Ports<? extends Port>> result = new ArrayList<>();
		result.add(first);
		result.addAll(Arrays.asList(others));
		return result;
	}

	/** Delivers the data of each input port to all output ports of its row. */
	public void passDataThrough() {
		for (List<Port> row : getRows()) {
			for (int i = 1; i < row.size(); i++) {
				((OutputPort) row.get(i)).deliver(row.get(0).getAnyDataOrNull());
			}
		}
	}

	/** Delivers the data of each input port to its output port of the collection at the index. */
	public void passDataThrough(int index) {
		for (List<Port> row : getRows()) {
			((OutputPort) row.get(index + 1)).deliver(row.get(0).getAnyDataOrNull());
		}
	}

	/** Adds an output collection at the index, with a port for each row. */
	public void addMultiPorts(OutputPorts outPorts, int index) {
		addPortsOfRow(outPorts, index + 1);
	}

	/** Removes the output collection at the index, with its ports. */
	public void removeMultiPorts(int index) {
		removePortsOfRow(index + 1);
	}

	/** @return a rule handing the meta data of each input port to the output ports of its row */
	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (List<Port> row : getRows()) {
				MetaData metaData = row.get(0).getMetaData();
				for (int i = 1; i < row.size(); i++) {
					((OutputPort) row.get(i)).deliverMD(metaData == null ? null : metaData.clone());
				}
			}
		};
	}
}
