/*
 * Reads a JSON object that maps the keys "variables" and "objects" to lists of names, and returns
 * the current session entries for those names without changing the session. An empty list stands
 * for all variables or all app objects of the session, while an absent key requests none. A name
 * that the session does not know marks the response as an error. Variables are checked before
 * objects, and objects are skipped once an error has been recorded.
 */
package com.elnoza.operator.webapp.backend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppSession;
import com.elnoza.webapp.backend.ObjectEntry;
import com.elnoza.webapp.backend.StatesResponse;
import com.elnoza.webapp.backend.VariableEntry;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This operators takes an array of variable names and object names and returns a JSON containing
 * copies of the requested current state of the given session.
 * <p>
 * This operator will return the response as a file object
 * 
 */
public class GetStatesOperator extends AbstractBackendResponseOperator {

    public GetStatesOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    protected StatesResponse deliverResponse(WebAppSession session) throws OperatorException {
        StatesResponse response = new StatesResponse();
        ObjectMapper mapper = new ObjectMapper();

        // The anonymous subclass keeps the generic map type available to Jackson at runtime.
        TypeReference<Map<String, Collection<String>>> typeRef = new TypeReference<Map<String, Collection<String>>>() {};
        Map<String, Collection<String>> requestedStates = new HashMap<>();
        try {
            requestedStates = mapper.readValue(requestBodyInputPort.getData(FileObject.class).openStream(), typeRef);
        } catch (Exception e) {
            // Any read or parse failure of the request body becomes an OperatorException, which
            // the base doWork returns as a failed response.
            throw new OperatorException("Invalid request", e);
        }
        if (!response.isError()) {
            Collection<Variable> requestedVariables = new LinkedList<>();
            Collection<String> requestedVariableNames = requestedStates.get("variables");
            if (requestedVariableNames != null) {
                // Example: {"variables":[],"objects":["a"]} returns every session variable plus
                // the object a.
                if (requestedVariableNames.isEmpty()) {
                    requestedVariables.addAll(session.getVariables());
                } else {
                    // Variable.of builds a variable from each name, and the sequential stream
                    // keeps the request order in the list.
                    requestedVariableNames.stream().sequential().forEach(n -> requestedVariables.add(Variable.of(n)));
                }
            }
            Collection<String> requestedObjects = requestedStates.get("objects");
            if (requestedObjects != null && requestedObjects.isEmpty()) {
                requestedObjects = session.getAppObjects();
            }

            if (requestedVariables != null) {
                for (Variable variable : requestedVariables) {
                    VariableEntry variableEntry = session.getVariableEntry(variable);
                    // An unknown variable does not stop the loop; later names are still added and
                    // the message names the last unknown one. For instance, undefined x and y
                    // leave "Undefined variable: y".
                    if (variableEntry != null) {
                        response.variables.put(variable.getName(), variableEntry);
                    } else {
                        response.status = StatesResponse.StatesResponseStatus.ERROR;
                        response.message = "Undefined variable: " + variable.getName();
                    }

                }
            }
            // After a variable error no object lookups are made.
            if (!response.isError() && requestedObjects != null) {
                for (String object : requestedObjects) {
                    ObjectEntry objectState = session.getAppObjectEntry(object);
                    if (objectState != null) {
                        response.objects.put(object, objectState);
                    } else {
                        response.status = StatesResponse.StatesResponseStatus.ERROR;
                        response.message = "Unknown object: " + object;
                    }

                }
            }
        }
        return response;
    }

}
