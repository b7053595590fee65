/*
 * Ends the current loop iteration from inside a subprocess, so the loop goes on with the next
 * iteration and collects nothing from this one.
 */
package com.elnoza.operator.loops.control;

import com.solrevex.operator.OperatorException;

/**
 * Thrown inside a loop's subprocess to end the current iteration: the loop goes on with the next
 * one and collects nothing from this one.
 */
public class SkipIterationException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public SkipIterationException(String message) {
		super(message);
	}
}
