/*
 * Error for a value that fails a pattern check; row -1 selects the message key that has no row
 * position.
 */
package com.elnoza.rule.validation.errors;

import com.solrevex.operator.ports.PortOwner;

public class NotEqualParameterValidationError extends AbstractParameterValidationError {

	public NotEqualParameterValidationError(PortOwner portOwner, String property, String explanation, int row) {
		// Both keys receive the same arguments, in the order property, row, explanation.
		super(portOwner,
				row != -1 ? "rmx_webapp_builder.validation.not_equal_at" : "rmx_webapp_builder.validation.not_equal", property, row,
				explanation);
	}
}
