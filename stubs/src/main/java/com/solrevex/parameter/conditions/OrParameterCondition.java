/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/**
 * Fulfilled where any of its conditions is.
 */
public class OrParameterCondition extends ParameterCondition {

	private final ParameterCondition[] conditions;

	public OrParameterCondition(ParameterHandler handler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(handler, becomeMandatory);
		this.conditions = conditions;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (ParameterCondition condition : conditions) {
			if (condition.isConditionFullfilled()) {
				return true;
			}
		}
		return false;
	}
}
