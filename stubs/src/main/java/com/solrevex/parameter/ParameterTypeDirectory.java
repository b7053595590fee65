/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter naming a directory of the file system.
 */
public class ParameterTypeDirectory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
