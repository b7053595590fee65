/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A real number parameter within a range.
 */
public class ParameterTypeDouble extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		super(key, description, min, max);
		setOptional(optional);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		this(key, description, min, max, true);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue, boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}
}
