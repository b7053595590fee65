/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing;

import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Base of preprocessing operators that change an example set.
 */
public abstract class AbstractDataProcessing extends AbstractExampleSetProcessing {

	public AbstractDataProcessing(OperatorDescription description) {
		super(description);
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}

	/** @return the port of the example set to change */
	public InputPort getInputPort() {
		return getExampleSetInputPort();
	}
}
