/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * No object of a class is in an IOContainer.
 */
public class MissingIOObjectException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MissingIOObjectException(Class<?> type) {
		super("Missing input: " + type.getSimpleName());
	}
}
