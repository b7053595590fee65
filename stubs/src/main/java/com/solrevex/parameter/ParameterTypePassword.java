/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A text parameter holding a password.
 */
public class ParameterTypePassword extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypePassword(String key, String description) {
		super(key, description);
	}
}
