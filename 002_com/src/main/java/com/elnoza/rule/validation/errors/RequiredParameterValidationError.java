/*
 * Error for an empty required parameter; row -1 picks the message key without a row, and any other
 * row picks the row-specific key.
 */
package com.elnoza.rule.validation.errors;

import com.solrevex.operator.ports.PortOwner;

public class RequiredParameterValidationError extends AbstractParameterValidationError {

	public RequiredParameterValidationError(PortOwner owner, String property, int row) {
		super(owner, row != -1 ? "rmx_webapp_builder.validation.required_at" : "rmx_webapp_builder.validation.required", property, row);
	}
}
