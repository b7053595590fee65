/*
 * Reads a JSON array of WebAppAction objects from the request body and performs them on the
 * session in order, then reports what changed. On success the response carries the variables, app
 * objects and client actions recorded in the session's delta, and the delta is then reset, so the
 * next request reports only changes made after this one.
 */
package com.elnoza.operator.webapp.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.actions.WebAppAction;
import com.elnoza.webapp.backend.StatesResponse;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;

import java.io.IOException;
import java.util.Collection;

/**
 * This operators takes several actions represented by a {@link WebAppAction} with some additional
 * type parameter information and applies these actions to a session.
 * 
 */
public class ExecuteActionsOperator extends AbstractBackendResponseOperator {

    public ExecuteActionsOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected StatesResponse deliverResponse(WebAppSession session) throws OperatorException {
        StatesResponse response = new StatesResponse();
        ObjectMapper mapper = new ObjectMapper();
        Collection<WebAppAction> actions;
        try {
            // The anonymous subclass keeps the generic element type available to Jackson at
            // runtime.
            TypeReference<Collection<WebAppAction>> typeRef = new TypeReference<Collection<WebAppAction>>() {
            };
            actions = mapper.readValue(requestBodyInputPort.getData(FileObject.class).openStream(), typeRef);
        } catch (IOException e1) {
            // The base doWork catches this and returns it as a failed response.
            throw new OperatorException("Could not deserialize JSON request.", e1);
        }

        // Execution stops at the first failing action; earlier actions stay applied, and in that
        // case the delta is neither reported nor reset.
        for (WebAppAction action : actions) {
            try {
                action.performAction(session);
            } catch (Exception e) {
                response.fail(new WebAppException("Action failed", e));
                break;
            }
        }
        if (!response.isError()) {
            // add delta changes of the session to the response
            Collection<Variable> deltaVariableNames = session.getDeltaVariableNames();
            for (Variable variable : deltaVariableNames) {
                response.variables.put(variable.getName(), session.getVariableEntry(variable));
            }
            for (String object : session.getDeltaObjectNames()) {
                response.objects.put(object, session.getAppObjectEntry(object));
            }
            response.clientActions.addAll(session.getDeltaClientActions());
            // Resetting only after the delta has been copied into the response keeps any change
            // from being lost between requests.
            session.resetDelta();
        }
        return response;
    }

}
