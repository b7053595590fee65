/*
 * Resets the whole web app. At configuration time it adds type resetApp to the base settings,
 * which hold the direct flag. At run time it returns a new ResetAppAction, which the base class
 * performs on the session.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.ResetAppAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

/**
 * Resets the web app using the ResetAppAction.
 * 
 * 
 */
public class ResetAppActionOperator extends AbstractActionOperator {


    public ResetAppActionOperator(OperatorDescription description) {

        super(description);
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {
        ActionComponentObject result = super.configureAction();
        result.getComponentSettings().set("type", "resetApp");
        return result;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {

        // Needs no parameter or session state.
        return new ResetAppAction();
    }




}
