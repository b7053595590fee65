/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A mandatory parameter has no value.
 */
public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key) {
		this(key, (Operator) null);
	}

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, 205, key);
		this.key = key;
	}

	public UndefinedParameterError(String key, String message) {
		super(null, 217, key, message);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
