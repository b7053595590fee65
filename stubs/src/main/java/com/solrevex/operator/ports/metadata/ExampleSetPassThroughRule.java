/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Passes the example set meta data of an input port on to an output port, changed by
 * {@link #modifyExampleSet}.

/**
 * Passes the example set meta data of the input port on to the output port, changed by
 * {@link #modifyMetaData}.
 */
public class ExampleSetPassThroughRule extends PassThroughRule {

	public ExampleSetPassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation relation) {
		super(inputPort, outputPort, false);
	}

	@Override
	public MetaData modifyMetaData(MetaData metaData) {
		if (metaData instanceof ExampleSetMetaData) {
			try {
				return modifyExampleSet((ExampleSetMetaData) metaData);
			} catch (UndefinedParameterError e) {
				return metaData;
			}
		}
		return metaData;
	}

	public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
		return metaData;
	}
}
