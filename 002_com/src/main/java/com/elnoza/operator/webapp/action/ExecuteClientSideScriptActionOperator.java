/*
 * Turns a script parameter into an action that runs on the client rather than on the server. At
 * configuration time it writes component settings with type localJs, direct forced to false and
 * the script text; at run time it schedules a JavaScriptClientAction on the session and returns no
 * server action. Its parameter list puts the script first, then the inherited types, and hides the
 * reflect-changes flag if one is there.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.WebAppAction;
import com.elnoza.webapp.actions.clientside.JavaScriptClientAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import java.util.ArrayList;
import java.util.List;

/**
 * Will execute the JavaScript specified in parameters on the client.
 * 
 */
public class ExecuteClientSideScriptActionOperator extends AbstractActionOperator {

    /**
     * The JavaScript to be executed
     */
    public static final String PARAMETER_SCRIPT       = "script";

    public static final String TYPE_LOCAL_JS         = "localJs";

    public static final String JSON_PROPERTY_SCRIPT  = "script";

    public ExecuteClientSideScriptActionOperator(OperatorDescription description) {

        super(description);
    }


    @Override
    public ActionComponentObject configureAction() throws OperatorException {
        // The base call writes direct as true, because isServerOnly is not overridden and stays
        // true; the chained set below overwrites it with false and adds the script read from the
        // parameter at this moment.
        ActionComponentObject component = super.configureAction();
        // "direct" is always false for client side scripts
        component.getComponentSettings().set("type", TYPE_LOCAL_JS).set("direct", false).set(JSON_PROPERTY_SCRIPT, getParameterAsString(PARAMETER_SCRIPT));
        return component;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {
        // Returning null makes processSession in the base class skip performAction, so the
        // scheduled client action is the only effect.
        session.scheduleClientAction(new JavaScriptClientAction(getParameterAsString(PARAMETER_SCRIPT)));
        // no server action to perform
        return null;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeText(PARAMETER_SCRIPT,
                "The JavaScript code to execute. See framework documentation at [] for further info.", TextType.JAVA, false));

        // The base class adds the reflect-changes flag only when isServerOnly is false, which this
        // class keeps true.
        types.addAll(super.getParameterTypes());

        // hide the direct setting, if present, and default it to false
        types.stream().filter(it -> it.getKey().equals(PARAMETER_REFLECT_CHANGES_DIRECTLY)).findFirst().ifPresent(it -> {
            it.setDefaultValue(false);
            it.setHidden(true);
        });

        return types;
    }


}
