/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Fulfilled where a parameter holds one of the given texts.
 */
public class EqualStringCondition extends ParameterCondition {

	private final String conditionParameter;
	private final String[] values;

	public EqualStringCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory, String... values) {
		super(handler, becomeMandatory);
		this.conditionParameter = conditionParameter;
		this.values = values;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			String value = parameterHandler.getParameter(conditionParameter);
			for (String candidate : values) {
				if (candidate.equals(value)) {
					return true;
				}
			}
		} catch (UndefinedParameterError e) {
			// not fulfilled
		}
		return false;
	}
}
