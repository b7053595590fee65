package com.elnoza.rule.validation;

import com.elnoza.rule.validation.errors.RequiredParameterValidationError;
import com.solrevex.operator.Operator;

/**
 * This class implements a validation rule to check if a parameter is set.
 *
 * 
 */
public class RequiredParameterValidationRule extends AbstractParameterValidationRule {

	public RequiredParameterValidationRule(Operator owner, String attributePath) {
		super(owner, attributePath);
	}

	@Override
	protected void validate(String input, int row) {
		// Only an empty string counts as unset. A value made of spaces passes.
		if (input.isEmpty()) {
			getOwner().addError(new RequiredParameterValidationError(getPortOwner(), getAttributePath(), row));
		}
	}
}
