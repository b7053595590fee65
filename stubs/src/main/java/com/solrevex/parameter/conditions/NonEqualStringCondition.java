/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.Arrays;

/** Fulfilled where a parameter's value is none of the given texts. */
public class NonEqualStringCondition extends ParameterCondition {

	private final String conditionParameter;
	private final String[] types;

	public NonEqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... types) {
		super(handler, becomeMandatory);
		this.conditionParameter = conditionParameter;
		this.types = types;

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
		try {
			String value = parameterHandler.getParameter(conditionParameter);
			return value == null || !Arrays.asList(types).contains(value);
		} catch (UndefinedParameterError e) {
			return true;
		}
		equal.setOperator(parameterHandler);
		return !equal.isConditionFullfilled();
	}
}
