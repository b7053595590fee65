/*
 * Parameter condition that looks up one key in the handler each time it is checked and reports
 * whether that key holds a non-blank text. The handler and the becomeMandatory flag go to the
 * superclass.
 */
package com.elnoza.parameters.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

/**
 * Fulfilled where the parameter of the given key holds a text that is not empty.
 */
public class NonEmptyStringParameterCondition extends ParameterCondition {

    private final String conditionParameter;

    public NonEmptyStringParameterCondition(ParameterHandler handler, String conditionParameter, boolean becomeMandatory) {
        super(handler, becomeMandatory);
        this.conditionParameter = conditionParameter;
    }

    @Override
    public boolean isConditionFullfilled() {
        try {
            String value = parameterHandler.getParameter(conditionParameter);
            // Trimming makes a text of only spaces count as empty, e.g. "  " does not fulfil the
            // condition.
            return value != null && !value.trim().isEmpty();
        } catch (UndefinedParameterError e) {
            // An undefined parameter counts as not fulfilled instead of passing the error on.
            return false;
        }
    }
}
