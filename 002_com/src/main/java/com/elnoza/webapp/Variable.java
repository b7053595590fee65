/*
 * Names a web-app variable. The name is validated on construction, and variables compare, hash and
 * sort by name alone. A leading "$" marks an internal variable, and the rest of its name must pass
 * the same syntax check as a plain name.
 */
package com.elnoza.webapp;

import com.fasterxml.jackson.annotation.JsonValue;
import com.solrevex.operator.UserError;

import java.io.Serializable;

public class Variable implements Serializable, Comparable<Variable> {

	/**
	 * Serialization ID
	 */
	private static final long serialVersionUID = 8328808658087657172L;
	public static final String INTERNAL_VARIABLE_PREFIX = "$";

	private String name;
	private boolean isInternal;

	/**
	 * The internal flag comes from the prefix alone. A null name fails with a NullPointerException
	 * in either constructor.
	 */
	public Variable(String name) throws UserError {
		this.name = name;
		isInternal = name.startsWith(INTERNAL_VARIABLE_PREFIX);
		if (isInternal)
			checkInternalName(name);
		else
			checkName(name);
	}

	/**
	 * With isInternal true the name must still start with "$". With false the whole name is
	 * checked, so "$x" is rejected.
	 */
	public Variable(String name, boolean isInternal) throws UserError {
		this.name = name;
		this.isInternal = isInternal;
		if (isInternal)
			checkInternalName(name);
		else
			checkName(name);
	}

	public static void checkInternalName(String name) throws UserError {
		if (name.startsWith(INTERNAL_VARIABLE_PREFIX)) {
			checkName(name.substring(1));
		} else {
			throw new UserError(null, "rmx_webapp_builder.malformed_internal_variable_name", name);
		}
	}

	public static void checkName(String name) throws UserError {
		// The pattern allows an optional "ns::" namespace, a lowercase start, then letters and
		// digits, then any number of "_" segments that each start with a letter.
		// "ns::filter_Year2" passes, while "Filter", "2x" and "my-var" fail.
		if (!name.matches("^([a-z]+[a-zA-Z0-9]*::)?[a-z]+[a-zA-Z0-9]*(_[a-zA-Z]+[a-zA-Z0-9]*)*$")) {
			throw new UserError(null, "rmx_webapp_builder.malformed_internal_variable_name", name);
		}
	}

	@JsonValue
	public String getName() {
		return name;
	}

	public boolean isInternal() {
		return isInternal;
	}

	/**
	 * Creates a variable without a checked exception. Throws a runtime exception if the variable
	 * name is not syntactically valid
	 * 
	 * @param name
	 * @return
	 */
	public static Variable of(String name) {
		// Wraps the checked UserError so that fixed names can be built in field initializers and
		// lambdas.
		try {
			return new Variable(name);
		} catch (UserError e) {
			throw new RuntimeException("Variable name malformed!", e);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only the name, matching equals, which also ignores isInternal.
		result = prime * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Variable other = (Variable) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public int compareTo(Variable o) {
		return this.name.compareTo(o.name);
	}

}
