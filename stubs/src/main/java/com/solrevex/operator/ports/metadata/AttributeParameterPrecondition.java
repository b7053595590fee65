/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;

/**
 * Expects the example set at a port to hold the attribute named by a parameter, optionally of a
 * value type; the stand-in checks no meta data, the operator checks the data when it runs.
 */
public class AttributeParameterPrecondition extends ExampleSetPrecondition {

	public AttributeParameterPrecondition(InputPort inputPort, ParameterHandler handler, String parameterKey) {
		super(inputPort);
	}

	public AttributeParameterPrecondition(InputPort inputPort, ParameterHandler handler, String parameterKey, int valueType) {
		super(inputPort);
	}
}
