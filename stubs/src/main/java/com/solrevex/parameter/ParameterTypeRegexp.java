/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter holding a regular expression.
 */
public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}
}
