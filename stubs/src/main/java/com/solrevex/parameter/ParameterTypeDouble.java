/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A real number parameter within a range.
 */
public class ParameterTypeDouble extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	private final double min;
	private final double max;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		this(key, description, min, max, true);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		super(key, description);
		this.min = min;
		this.max = max;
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

	@Override
	public double getMinValue() {
		return min;
	}

	@Override
	public double getMaxValue() {
		return max;
	}
}
