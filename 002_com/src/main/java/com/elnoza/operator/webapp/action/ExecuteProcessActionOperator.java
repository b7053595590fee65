package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.ExecuteProcessAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeProcessLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes the process at the given process location.
 * 
 * 
 */

public class ExecuteProcessActionOperator extends AbstractActionOperator {

    /**
     * Key of the mandatory process location parameter; its value is used both for configuration
     * and for execution.
     */
    public static final String PARAMETER_PROCESS_PATH = "process";

    public ExecuteProcessActionOperator(OperatorDescription description) {

        super(description);
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {
        ActionComponentObject result = super.configureAction();

        // The path goes through keepSecret on the same settings object before it is stored under
        // "path".
        result.getComponentSettings().set("type", "process").set("path", result.getComponentSettings().keepSecret(getParameterAsString(PARAMETER_PROCESS_PATH)));

        return result;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {

        // A new action is built on every execution from the current parameter value and is
        // performed by processSession. The session resolves a process by its secret id, so the
        // path is kept as a secret of the web app, as at configuration time.
        return new ExecuteProcessAction(webApp.keepSecret(getParameterAsString(PARAMETER_PROCESS_PATH)));
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // The last argument false makes the location mandatory.
        types.add(new ParameterTypeProcessLocation(PARAMETER_PROCESS_PATH, "process path to execute", false));

        types.addAll(super.getParameterTypes());
        return types;
    }


}
