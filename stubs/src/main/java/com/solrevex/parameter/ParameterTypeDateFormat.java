/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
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
