/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A choice among fixed categories; its value is the category's name or index, read as the index.
 */
public class ParameterTypeCategory extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String[] categories;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue) {
		super(key, description);
		this.categories = categories;
		setDefaultValue(defaultValue);
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultValue, boolean expert) {
		this(key, description, categories, defaultValue);
		setExpert(expert);
	}

	public String[] getValues() {
		return categories;
	}

	/** @return the index of the category name (or of the number given), or -1 */
	public int getIndex(String value) {
		for (int i = 0; i < categories.length; i++) {
			if (categories[i].equals(value)) {
				return i;
			}
		}
		try {
			int index = Integer.parseInt(value);
			return index >= 0 && index < categories.length ? index : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String toString(Object value) {
		if (value instanceof Integer) {
			int index = (Integer) value;
			return index >= 0 && index < categories.length ? categories[index] : null;
		}
		return super.toString(value);
	}
}
