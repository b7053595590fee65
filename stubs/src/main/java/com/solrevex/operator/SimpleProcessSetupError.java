/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.quickfix.QuickFix;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A setup error whose message is its key and arguments. */
public class SimpleProcessSetupError implements ProcessSetupError {

	private final Severity severity;
	private final PortOwner owner;
	private final String message;

	public SimpleProcessSetupError(Severity severity, PortOwner owner, String i18nKey, Object... i18nArgs) {
		this.severity = severity;
		this.owner = owner;
		this.message = i18nKey + (i18nArgs == null || i18nArgs.length == 0 ? "" : " " + Arrays.deepToString(i18nArgs));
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
		return Collections.emptyList();
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
