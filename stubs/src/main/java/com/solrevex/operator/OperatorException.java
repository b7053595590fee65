/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * An error while an operator runs.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error named by its key; the message is the key and its arguments. */
	public OperatorException(String errorKey, Throwable cause, Object... arguments) {
		super(errorKey + (arguments == null || arguments.length == 0 ? "" : " " + java.util.Arrays.deepToString(arguments)), cause);
	}
}
