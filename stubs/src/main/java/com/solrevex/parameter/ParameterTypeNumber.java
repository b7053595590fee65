/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A number parameter within a range.
 */
public abstract class ParameterTypeNumber extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;

	protected ParameterTypeNumber(String key, String description, double min, double max) {
		super(key, description);
		this.min = min;
		this.max = max;
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}

	@Override
	public boolean isNumerical() {
		return true;
	}
}
