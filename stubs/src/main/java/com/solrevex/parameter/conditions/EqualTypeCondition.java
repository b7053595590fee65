/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * Fulfilled where a category parameter holds one of the given category indices.
 */
public class EqualTypeCondition extends ParameterCondition {

	private final String conditionParameter;
	private final String[] options;
	private final int[] types;

	public EqualTypeCondition(ParameterHandler handler, String conditionParameter, String[] options, boolean becomeMandatory,
			int... types) {
		super(handler, becomeMandatory);
		this.conditionParameter = conditionParameter;
		this.options = options;
		this.types = types;
	}

	@Override
	public boolean isConditionFullfilled() {
		try {
			String value = parameterHandler.getParameter(conditionParameter);
			for (int type : types) {
				if (type < options.length && options[type].equals(value) || String.valueOf(type).equals(value)) {
					return true;
				}
			}
		} catch (UndefinedParameterError e) {
			// not fulfilled
		}
		return false;
	}
}
