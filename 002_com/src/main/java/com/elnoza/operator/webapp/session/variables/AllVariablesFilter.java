/*
 * Filter that accepts every variable, adds no parameters of its own and needs no setup in init, so
 * only the selector's own rule of skipping internal variables narrows what it passes on.
 */
package com.elnoza.operator.webapp.session.variables;

import com.elnoza.webapp.Variable;
import com.solrevex.example.set.ConditionCreationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.Collections;
import java.util.List;

public class AllVariablesFilter implements VariableSubsetSelector.VariableFilter {

    @Override
    public boolean accept(Variable variable) {
        // No per-variable test is made, so the result does not depend on the variable's name.
        return true;
    }

    @Override
    public List<ParameterType> getParameterTypes(Operator operator) {
        return Collections.emptyList();
    }

    @Override
    public void init(Operator operator) throws UserError, ConditionCreationException {
        // nothing to do

    }

}
