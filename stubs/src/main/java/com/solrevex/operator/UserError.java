/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.tools.I18N;

/**
 * An error the user can mend, named by a code or a key. The stand-in writes no message bundle: the
 * message is the key (or code) and the arguments.
 */
public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private transient Operator operator;
	private final Object code;
	private final Object[] arguments;

	public UserError(Operator operator, int code, Object... arguments) {
		this(operator, null, code, arguments);
	}

	public UserError(Operator operator, String errorKey, Object... arguments) {
		this(operator, null, errorKey, arguments);
	}

	public UserError(Operator operator, Throwable cause, int code, Object... arguments) {
		this(operator, cause, (Object) code, arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorKey, Object... arguments) {
		this(operator, cause, (Object) errorKey, arguments);
	}

	private UserError(Operator operator, Throwable cause, Object code, Object[] arguments) {
		super(I18N.withoutBundle(code, arguments), cause);
		this.operator = operator;
		this.code = code;
		this.arguments = arguments;
	}

	/** @return the numeric code, or -1 for a key */
	public int getCode() {
		return code instanceof Integer ? (Integer) code : -1;
	}

	/** @return the key or code as text */
	public String getErrorIdentifier() {
		return String.valueOf(code);
	}

	public Object[] getArguments() {
		return arguments;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}
}
