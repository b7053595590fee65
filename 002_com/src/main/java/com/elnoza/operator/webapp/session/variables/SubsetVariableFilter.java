/*
 * Filter that keeps variables whose names appear in the "variables" multiple-selection parameter.
 * init parses the parameter string into a name set, and accept then tests membership. The set is
 * filled once per instance.
 */
package com.elnoza.operator.webapp.session.variables;

import com.elnoza.parameter.ParameterTypeWebAppVariables;
import com.elnoza.webapp.Variable;
import com.solrevex.example.set.ConditionCreationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class SubsetVariableFilter implements VariableSubsetSelector.VariableFilter {

    public static final String PARAMETER_VARIABLES = "variables";
    private final HashSet<String> variablesNames = new HashSet<>();

    @Override
    public void init(Operator operator) throws UserError, ConditionCreationException {

        // Names are only added, never cleared. Because the selector creates a fresh instance for
        // each selection, the set holds just this run's names, and duplicates collapse.
        variablesNames.addAll(ParameterTypeWebAppVariables.transformString2List(operator.getParameterAsString(PARAMETER_VARIABLES)));
    }

    @Override
    public List<ParameterType> getParameterTypes(Operator operator) {
        List<ParameterType> types = new LinkedList<>();
        ParameterType type = new ParameterTypeWebAppVariables(PARAMETER_VARIABLES, "The variables that should be selected.");
        // Marked non-expert so the choice is visible by default.
        type.setExpert(false);
        types.add(type);
        return types;
    }

    @Override
    public boolean accept(Variable variable) {
        // Exact name lookup, so a name not in the parsed list, or any name when the parameter is
        // empty, is rejected.
        return variablesNames.contains(variable.getName());
    }

}
