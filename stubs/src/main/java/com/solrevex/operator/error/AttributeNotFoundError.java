/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.error;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/** An attribute named in a parameter is missing from the data. */
public class AttributeNotFoundError extends UserError {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundError(Operator operator, String parameterKey, String attributeName) {
		super(operator, 160, attributeName, parameterKey);
	}
}
