/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

/** A condition of an example set filter cannot be built. */
public class ConditionCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConditionCreationException(String message) {
		super(message);
	}
}
