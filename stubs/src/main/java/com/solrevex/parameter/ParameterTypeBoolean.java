/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A yes/no parameter.
 */
public class ParameterTypeBoolean extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
