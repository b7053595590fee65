/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter holding a longer text of some kind.
 */
public class ParameterTypeText extends ParameterTypeString {

	private static final long serialVersionUID = 1L;


	public ParameterTypeText(String key, String description, TextType textType, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeText(String key, String description, TextType textType, String defaultValue) {
		super(key, description, defaultValue);
	}

	public ParameterTypeText(String key, String description, TextType textType) {
		this(key, description, textType, true);
	}
}
