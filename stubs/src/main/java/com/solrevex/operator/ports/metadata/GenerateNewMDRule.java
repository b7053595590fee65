/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.OutputPort;

/**
 * Delivers fixed meta data, changed by {@link #modifyMetaData}, to an output port.
 */
public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final MetaData metaData;

	public GenerateNewMDRule(OutputPort outputPort, Class<? extends IOObject> dataClass) {
		this(outputPort, new MetaData(dataClass));
	}

	public GenerateNewMDRule(OutputPort outputPort, MetaData metaData) {
		this.outputPort = outputPort;
		this.metaData = metaData;
	}

	@Override
	public void transformMD() {
		outputPort.deliverMD(modifyMetaData(metaData.clone()));
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}
}
