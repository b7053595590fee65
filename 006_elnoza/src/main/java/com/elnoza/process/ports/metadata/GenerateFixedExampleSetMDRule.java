/*
 * A meta data rule that always delivers the same example set meta data, whatever the inputs hold.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

/**
 * Delivers a copy of fixed example set meta data to an output port, for results whose columns do
 * not depend on the input.
 */
public class GenerateFixedExampleSetMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final ExampleSetMetaData metaData;

	public GenerateFixedExampleSetMDRule(OutputPort outputPort, ExampleSetMetaData metaData) {
		this.outputPort = outputPort;
		this.metaData = metaData;
	}

	@Override
	public void transformMD() {
		// A fresh clone is delivered on every pass, so changes made downstream do not reach the
		// stored meta data.
		outputPort.deliverMD(metaData.clone());
	}
}
