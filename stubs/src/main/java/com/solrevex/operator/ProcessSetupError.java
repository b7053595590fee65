/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

import java.util.List;

/** An error or warning found in the setup of a process before it runs. */
/**
 * A problem found while setting up a process, before it runs.
 */
public interface ProcessSetupError {

	/** How bad the error is. */
	enum Severity {
		INFORMATION, WARNING, ERROR
	}

	String getMessage();

	PortOwner getOwner();

	List<? extends QuickFix> getQuickFixes();

	Severity getSeverity();
}
