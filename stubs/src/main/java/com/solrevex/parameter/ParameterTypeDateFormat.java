/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/** A parameter holding a date format pattern. */
public class ParameterTypeDateFormat extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDateFormat(String key, String description, String defaultValue, boolean expert) {
		super(key, description, defaultValue, expert);
	}
}
