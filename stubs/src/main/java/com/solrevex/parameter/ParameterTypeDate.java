/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A date parameter, its value a text in the host's date format.
 */
public class ParameterTypeDate extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDate(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
