/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.Collection;

/**
 * Hands the meta data of an input port to each of several output ports.
 */
public class OneToManyPassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final Collection<OutputPort> outputPorts;

	public OneToManyPassThroughRule(InputPort inputPort, Collection<OutputPort> outputPorts) {
		this.inputPort = inputPort;
		this.outputPorts = outputPorts;
	}

	@Override
	public void transformMD() {
		MetaData metaData = inputPort.getMetaData();
		for (OutputPort outputPort : outputPorts) {
			outputPort.deliverMD(metaData == null ? null : metaData.clone());
		}
	}
}
