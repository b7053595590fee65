/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * The name of an operator inside the operator chain.
 */
public class ParameterTypeInnerOperator extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeInnerOperator(String key, String description) {
		super(key, description);
	}
}
