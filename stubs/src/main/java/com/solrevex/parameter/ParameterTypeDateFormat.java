/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A date format pattern as java.text.SimpleDateFormat reads it.
 */
public class ParameterTypeDateFormat extends ParameterTypeStringCategory {

	private static final long serialVersionUID = 1L;

	public static final String[] PREDEFINED_DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "dd.MM.yyyy", "MM/dd/yyyy" };

	public ParameterTypeDateFormat(String key, String description, String defaultValue) {
		super(key, description, PREDEFINED_DATE_FORMATS, defaultValue);
	}

	public ParameterTypeDateFormat(String key, String description, String defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
 * A text parameter holding a date pattern (as {@link java.text.SimpleDateFormat} reads it).
 */
public class ParameterTypeDateFormat extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDateFormat(String key, String description, boolean expert) {
		super(key, description, false, expert);
	}

	public ParameterTypeDateFormat(String key, String description, String defaultValue, boolean expert) {
		super(key, description, defaultValue, expert);
	}
}
