/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A long whole number parameter within a range.
 */
public class ParameterTypeLong extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	public ParameterTypeLong(String key, String description, long min, long max, long defaultValue) {
		super(key, description, min, max);
		setOptional(true);
		setDefaultValue(defaultValue);
	}
}
