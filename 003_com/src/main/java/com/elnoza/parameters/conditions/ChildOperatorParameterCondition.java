/*
 * Parameter condition on where an operator sits in the process tree: it climbs the parents and
 * tests each one against a chain class.
 */
package com.elnoza.parameters.conditions;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.parameter.conditions.ParameterCondition;

/**
 * Fulfilled where the operator sits (at any depth) inside a chain of the given class, or, with
 * nested false, where it does not.
 */
public class ChildOperatorParameterCondition extends ParameterCondition {

	private final Operator operator;
	private final Class<? extends OperatorChain> chainClass;
	private final boolean nested;

	public ChildOperatorParameterCondition(Operator operator, Class<? extends OperatorChain> chainClass, boolean nested, boolean becomeMandatory) {
		super(operator, becomeMandatory);
		this.operator = operator;
		this.chainClass = chainClass;
		this.nested = nested;
	}

	@Override
	public boolean isConditionFullfilled() {
		for (OperatorChain parent = operator.getParent(); parent != null; parent = parent.getParent()) {
			if (chainClass.isInstance(parent)) {
				// The first matching ancestor decides and returns nested; with no match the
				// opposite is returned, e.g. with no such ancestor and nested false the condition
				// holds.
				return nested;
			}
		}
		return !nested;
	}
}
