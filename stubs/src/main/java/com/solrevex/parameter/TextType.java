/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * The kind of text a text parameter holds, for its editor.
 */
public enum TextType {
	PLAIN, XML, HTML, SQL, JAVA, GROOVY, PYTHON, R, JSON
 * The kind of text a {@link ParameterTypeText} holds.
 */
public enum TextType {
	PLAIN, HTML, JAVA, SQL
}
