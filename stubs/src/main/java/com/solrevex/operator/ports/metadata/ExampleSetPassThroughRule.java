/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Passes the example set meta data of the input port on to the output port, changed by
 * {@link #modifyMetaData}.
 */
public class ExampleSetPassThroughRule extends PassThroughRule {

	public ExampleSetPassThroughRule(InputPort inputPort, OutputPort outputPort, SetRelation relation) {
		super(inputPort, outputPort, false);
	}
}
