/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/** A text parameter offering a list of values; editable ones also take other text. */
public class ParameterTypeStringCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;
	private final boolean editable;

	public ParameterTypeStringCategory(String key, String description, String[] categories) {
		this(key, description, categories, null);
	}

	public ParameterTypeStringCategory(String key, String description, String[] categories, String defaultValue) {
		this(key, description, categories, defaultValue, true);
	}

	public ParameterTypeStringCategory(String key, String description, String[] categories, String defaultValue, boolean editable) {
		super(key, description);
		this.categories = categories;
		this.editable = editable;
		setDefaultValue(defaultValue);
	}

	public String[] getValues() {
		return categories;
	}

	public boolean isEditable() {
		return editable;
/**
 * A text chosen from suggested values, or any other text.
 */
public class ParameterTypeStringCategory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String[] values;

	public ParameterTypeStringCategory(String key, String description, String[] values) {
		this(key, description, values, values == null || values.length == 0 ? null : values[0]);
	}

	public ParameterTypeStringCategory(String key, String description, String[] values, String defaultValue) {
		super(key, description, defaultValue);
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
