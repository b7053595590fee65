/*
 * Filter that keeps only the variable whose name equals the "variable" parameter, read in init.
 * The parameter offers variable names as suggestions, and a filter must be initialised before
 * accept can match anything.
 */
package com.elnoza.operator.webapp.session.variables;

import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.webapp.Variable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.ArrayList;
import java.util.List;

public class SingleVariableFilter implements VariableSubsetSelector.VariableFilter {

    public static String PARAMETER_VARIABLE_KEY = "variable";
    private String variableKey = null;

    @Override
    public boolean accept(Variable variable) {
        // Exact, case-sensitive match. Before init the key is null and String.equals(null) is
        // false, so no variable is accepted.
        return variable.getName().equals(variableKey);
    }

    @Override
    public List<ParameterType> getParameterTypes(Operator operator) {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeSuggestion(PARAMETER_VARIABLE_KEY, "The name of the variable to get it's value.", new WebAppVariablesSuggestionProvider(), false));
        return types;
    }

    @Override
    public void init(Operator operator) throws UserError {
        // Throws UserError when the parameter cannot be read, which aborts filter creation in the
        // selector.
        variableKey = operator.getParameterAsString(PARAMETER_VARIABLE_KEY);
    }

}
