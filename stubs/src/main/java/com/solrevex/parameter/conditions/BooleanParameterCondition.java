/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Fulfilled when a boolean parameter has the given value.
 */
public class BooleanParameterCondition extends ParameterCondition {

	private final String conditionParameter;
	private final boolean conditionValue;

	public BooleanParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory,
			boolean conditionValue) {
		super(handler, becomeMandatory);
		this.conditionParameter = conditionParameter;
		this.conditionValue = conditionValue;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			return Boolean.parseBoolean(parameterHandler.getParameter(conditionParameter)) == conditionValue;
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
