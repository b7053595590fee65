/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

/**
 * Names several attributes of the example set at an input port, separated by '|'.
 */
public class ParameterTypeAttributes extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeAttributes(String key, String description, InputPort inputPort) {
		super(key, description, true);
	}
}
