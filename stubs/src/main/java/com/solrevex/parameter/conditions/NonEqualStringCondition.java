/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/**
 * Fulfilled where a parameter holds none of the given texts.
 */
public class NonEqualStringCondition extends ParameterCondition {

	private final EqualStringCondition equal;

	public NonEqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... values) {
		super(handler, becomeMandatory);
		this.equal = new EqualStringCondition(handler, conditionParameter, becomeMandatory, values);
	}

	@Override
	public boolean isConditionFullfilled() {
		equal.setOperator(parameterHandler);
		return !equal.isConditionFullfilled();
	}
}
