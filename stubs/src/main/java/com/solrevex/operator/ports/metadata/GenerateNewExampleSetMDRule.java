/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

/**
 * Delivers new example set meta data, which subclasses fill in.
 */
public class GenerateNewExampleSetMDRule implements MDTransformationRule {

	private final OutputPort outputPort;

	public GenerateNewExampleSetMDRule(OutputPort outputPort) {
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		outputPort.deliverMD(modifyMetaData(new ExampleSetMetaData()));
	}

	public MetaData modifyMetaData(ExampleSetMetaData metaData) {
		return metaData;
	}
}
