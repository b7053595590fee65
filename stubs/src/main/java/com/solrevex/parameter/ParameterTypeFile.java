/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter holding the path of a file, with the file name extensions it expects.
 */
public class ParameterTypeFile extends ParameterTypeString {

	private static final long serialVersionUID = 1L;


	public ParameterTypeFile(String key, String description, String extension, boolean optional) {
		this(key, description, optional, new String[] { extension });
	}

	public ParameterTypeFile(String key, String description, boolean optional, String[] extensions) {
		super(key, description, optional);
	}
}
