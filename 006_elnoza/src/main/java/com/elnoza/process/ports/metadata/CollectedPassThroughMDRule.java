/*
 * A meta data rule that wraps whatever arrives at an input port as collection meta data for an
 * output port.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Delivers to an output port the meta data of a collection of what arrives at an input port.
 */
public class CollectedPassThroughMDRule implements MDTransformationRule {

	private final InputPort inputPort;
	private final OutputPort outputPort;

	public CollectedPassThroughMDRule(InputPort inputPort, OutputPort outputPort) {
		this.inputPort = inputPort;
		this.outputPort = outputPort;
	}

	@Override
	public void transformMD() {
		MetaData metaData = inputPort.getMetaData();
		// Missing input meta data is passed on as null. Otherwise a clone is wrapped, so the
		// output holds its own object rather than the input's.
		outputPort.deliverMD(metaData == null ? null : new CollectionMetaData(metaData.clone()));
	}
}
