/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * The process was asked to stop.
 */
public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException(Operator operator) {
		super("Process stopped" + (operator == null ? "" : " at " + operator.getName()));
	}
}
