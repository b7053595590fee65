/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * The kind of text a {@link ParameterTypeText} holds.
 */
public enum TextType {
	PLAIN, HTML, JAVA, SQL
}
