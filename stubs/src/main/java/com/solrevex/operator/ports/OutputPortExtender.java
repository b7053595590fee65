/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Numbered output ports ("name 1", "name 2", …); a new one is added when the last one gets
 * connected.
 */
public class OutputPortExtender extends AbstractPortExtender {

	public OutputPortExtender(String name, Ports<OutputPort> ports) {
		super(name, Collections.singletonList(ports));
	}

	public List<OutputPort> getManagedPorts() {
		List<OutputPort> ports = new ArrayList<>();
		for (List<Port> row : getRows()) {
			ports.add((OutputPort) row.get(0));
		}
		return ports;
	}

	/** Delivers the i-th object to the i-th port; objects beyond the last port are dropped. */
	public void deliver(List<? extends IOObject> ioObjects) {
		List<OutputPort> ports = getManagedPorts();
		for (int i = 0; i < ioObjects.size() && i < ports.size(); i++) {
			ports.get(i).deliver(ioObjects.get(i));
		}
	}

	/** Delivers the object to every port, a copy to each where asked. */
	public void deliverToAll(IOObject data, boolean copy) {
		for (OutputPort port : getManagedPorts()) {
			port.deliver(copy && data != null ? data.copy() : data);
		}
	}

	/** @return a rule handing the meta data of the input port to every port */
	public MDTransformationRule makePassThroughRule(InputPort inputPort) {
		return () -> {
			MetaData metaData = inputPort.getMetaData();
			for (OutputPort port : getManagedPorts()) {
				port.deliverMD(metaData == null ? null : metaData.clone());
			}
		};
	}
}
