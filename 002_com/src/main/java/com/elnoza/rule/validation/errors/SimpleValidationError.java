package com.elnoza.rule.validation.errors;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

import java.util.List;

/**
 *
 * Simple error that will be shown upon failing validation rules
 *
 */
public class SimpleValidationError implements ProcessSetupError {

	/**
	 * The message is returned exactly as given, with no i18n key lookup.
	 */
	String message;
	PortOwner owner;
	Severity severity;

	/**
	 * @param severity
	 *            severity of validation error
	 */
	public SimpleValidationError(PortOwner owner, String message, Severity severity) {
		this.message = message;
		this.owner = owner;
		this.severity = severity;
	}

	/**
	 * @param message
	 *            string to display in error
	 * @param owner
	 *            owner of port causing error
	 */
	public SimpleValidationError(PortOwner owner, String message) {
		this.message = message;
		this.owner = owner;
		// Without an explicit severity the error is a warning.
		this.severity = Severity.WARNING;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public PortOwner getOwner() {
		return owner;
	}

	@Override
	public List<? extends QuickFix> getQuickFixes() {
		// No quick fixes are offered. The method returns null rather than an empty list.
		return null;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}
}
