/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * The values an optimization tries for a parameter: a list "a,b,c" or a range
 * "[min;max;steps;linear]".
 */
public class ParameterTypeParameterValue extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeParameterValue(String key, String description) {
		super(key, description);
	}
}
