/*
 * Adds a NotEqualParameterValidationError to the operator for each resolved value that the pattern
 * does not fully match.
 */
package com.elnoza.rule.validation;

import com.elnoza.rule.validation.errors.NotEqualParameterValidationError;
import com.solrevex.operator.Operator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchesParameterValidationRule extends AbstractParameterValidationRule {
	private final Pattern pattern;

	public MatchesParameterValidationRule(Operator owner, String attributePath, Pattern pattern) {
		super(owner, attributePath);
		this.pattern = pattern;
	}

	@Override
	protected void validate(String input, int row) {
		Matcher matcher = pattern.matcher(input);
		// matches() requires the whole value to fit the pattern, not just a part of it; the error
		// carries the leaf type's description and the row.
		if (!matcher.matches()) {
			getOwner()
					.addError(new NotEqualParameterValidationError(getPortOwner(), getAttributePath(),
							getParameterType().getDescription(), row));
		}
	}

}
