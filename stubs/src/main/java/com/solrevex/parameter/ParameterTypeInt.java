/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A whole number parameter within a range.
 */
public class ParameterTypeInt extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	public ParameterTypeInt(String key, String description, int min, int max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
		super(key, description, min, max);
		setOptional(optional);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max, true);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}
}
