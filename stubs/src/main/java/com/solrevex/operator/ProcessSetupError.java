/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * A problem found while setting up a process, before it runs.
 */
public interface ProcessSetupError {

	/** How bad the error is. */
	enum Severity {
		INFORMATION, WARNING, ERROR
	}

	String getMessage();

	Severity getSeverity();
}
