/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

import java.util.Collections;
import java.util.List;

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

	/** @return the port owner (operator) the error is found at, or null */
	default PortOwner getOwner() {
		return null;
	}

	default List<? extends QuickFix> getQuickFixes() {
		return Collections.emptyList();
	}
}
