/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A text chosen from suggested values, or any other text.
 */
public class ParameterTypeStringCategory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String[] values;
	private boolean editable = true;

	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, values == null || values.length == 0 ? null : values[0]);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		super(key, description, defaultValue);
		this.values = values;
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue, boolean editable) {
		this(key, description, values, defaultValue);
		this.editable = editable;
	}

	public boolean isEditable() {
		return editable;
	}

	public String[] getValues() {
		return values;
	}
}
