/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.Arrays;

/**
 * Fulfilled when a parameter has one of the given texts.
 */
public class EqualStringCondition extends ParameterCondition {

	private final String conditionParameter;
	private final String[] types;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... types) {
		super(handler, becomeMandatory);
		this.conditionParameter = conditionParameter;
		this.types = types;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			return Arrays.asList(types).contains(parameterHandler.getParameter(conditionParameter));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}
}
