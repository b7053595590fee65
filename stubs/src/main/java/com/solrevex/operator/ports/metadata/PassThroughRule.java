/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Hands the meta data of an input port to an output port, changed by {@link #modifyMetaData}.
 */
public class PassThroughRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;

	public PassThroughRule(InputPort inputPort, OutputPort outputPort, boolean optional) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		MetaData metaData = inputPort.getMetaData();
		outputPort.deliverMD(metaData == null ? null : modifyMetaData(metaData.clone()));
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
