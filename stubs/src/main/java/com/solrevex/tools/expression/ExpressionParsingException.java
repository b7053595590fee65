/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

/** An expression cannot be parsed or its function cannot be applied to its arguments. */
public class ExpressionParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExpressionParsingException(String message) {
		super(message);
	}
}
