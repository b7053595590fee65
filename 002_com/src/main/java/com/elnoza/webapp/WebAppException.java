/*
 * Web-app exception whose message also lists the messages of its causes. One constructor fills
 * "{0}"-style placeholders through MessageFormat.
 */
package com.elnoza.webapp;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

public class WebAppException extends Exception {
	/**
	 * Auto generated serial uid
	 */
	private static final long serialVersionUID = -6603932449755003943L;

	public WebAppException(String s) {
		super(s);
	}

	public WebAppException(String s, Exception cause) {
		super(s, cause);
	}

	public WebAppException(String s, Exception cause, Object... args) {
		super(MessageFormat.format(s, args), cause);
	}

	@Override
	public String getMessage() {
		// Falls back to the runtime class name when there is no message. It then appends each
		// cause's message until it reaches a cause with none. For example, "Load failed" with an
		// IOException cause "disk full" gives "Load failed, reason: disk full".
		StringBuilder errorMessage = new StringBuilder(
				super.getMessage() == null ? super.getClass().getName() : super.getMessage());
		Throwable error = super.getCause();
		while (error != null && error.getMessage() != null) {
			errorMessage.append(", reason: ").append(error.getMessage());
			error = error.getCause();
			// dirty hack to get information from the cause of invocation target exceptions
			if (error instanceof InvocationTargetException) {
				error = ((InvocationTargetException) error).getTargetException();
			}
		}
		return errorMessage.toString();

	}
}
