/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A number parameter within a range.
 */
public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	protected ParameterTypeNumber(String key, String description) {
		super(key, description);
	}

	public abstract double getMinValue();

	public abstract double getMaxValue();

	@Override
	public boolean isNumerical() {
		return true;
	}
}
