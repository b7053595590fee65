/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

/**
 * A condition under which a parameter is shown (and mandatory).
 */
public abstract class ParameterCondition {

	protected ParameterHandler parameterHandler;
	private final boolean becomeMandatory;
	/** The key of the parameter the condition depends on, where it names one. */
	protected String conditionParameter;

	protected ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.becomeMandatory = becomeMandatory;
	}

	public abstract boolean isConditionFullfilled();

	public boolean becomeMandatory() {
		return becomeMandatory;
	}

	public void setOperator(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	protected ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this(parameterHandler, becomeMandatory);
		this.conditionParameter = conditionParameter;
	}
}
