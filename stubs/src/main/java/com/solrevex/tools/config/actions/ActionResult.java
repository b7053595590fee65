/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config.actions;

/**
 * The outcome of an action on a configuration, such as a connection test.
 */
public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
