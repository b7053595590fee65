/*
 * Resets one web app variable named by a parameter. At configuration time it adds type
 * resetVariable and the variable name to the base settings. At run time it wraps the same name in
 * a Variable and returns a ResetVariableAction, which the base class then performs on the session.
 * Its parameter list puts the variable field first, followed by the inherited types.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.ResetVariableAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Resets a variable using the ResetVariableAction.
 * 
 * 
 */
public class ResetVariableActionOperator extends AbstractActionOperator {

    /**
     * Name of the String parameter holding the name of the variable which will be reset.
     */
    public static final String PARAMETER_SET_VARIABLE_NAME = "variable";

    public ResetVariableActionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {
        ActionComponentObject result = super.configureAction();

        result.getComponentSettings().set("type", "resetVariable").set("name", getParameterAsString(PARAMETER_SET_VARIABLE_NAME));

        return result;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {

        // The name is read again on each run, so it follows the current parameter value rather
        // than the configured one.
        String variableName = getParameterAsString(PARAMETER_SET_VARIABLE_NAME);

        return new ResetVariableAction(new Variable(variableName));
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = new ArrayList<ParameterType>();

        // The suggestion provider offers names to pick from, but any string is accepted as the
        // name.
        ParameterTypeSuggestion paramVariable = new ParameterTypeSuggestion(PARAMETER_SET_VARIABLE_NAME,
                "the name of the variable which will be reset.", new WebAppVariablesSuggestionProvider(), false);

        types.add(paramVariable);

        // No reflect-changes flag is added here, because isServerOnly stays true in this class.
        types.addAll(super.getParameterTypes());

        return types;
    }
}
