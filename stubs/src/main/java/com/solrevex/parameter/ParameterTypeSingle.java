/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter type holding one value with a default.
 */
public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	private Object defaultValue;

	protected ParameterTypeSingle(String key, String description) {
		super(key, description);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
