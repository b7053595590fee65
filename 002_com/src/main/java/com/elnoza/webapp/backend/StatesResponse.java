/*
 * Reply to the client: a status, an error message and stack, and the variables, objects and client
 * actions to apply. The fields start in the OK state and empty; fail turns the reply into an error
 * report.
 */
package com.elnoza.webapp.backend;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.elnoza.webapp.WebAppException;
import com.elnoza.webapp.actions.clientside.ClientAction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class StatesResponse {

    public enum StatesResponseStatus {

        OK("ok"), ERROR("error"), SERVER("server");

        private String name;

        private StatesResponseStatus(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Jackson writes the status as its lowercase name, such as "error".
         */
        @JsonValue
        public String getName() {
            return name;
        }
    }

    public StatesResponseStatus status = StatesResponseStatus.OK;

    public String message = "";

    public String stack = "";

    /**
     * Map of variables which should be created or updated
     */
    public HashMap<String, VariableEntry> variables = new HashMap<>();

    /**
     * Map of objects which should be created or updated
     */
    public HashMap<String, ObjectEntry> objects = new HashMap<>();

    /**
     * List of client actions which should be applied
     */
    @JsonProperty("actions")
    public List<ClientAction> clientActions = new LinkedList<>();


    /**
     * Kept out of the JSON so it does not appear as an extra property.
     */
    @JsonIgnore
    public boolean isError() {
        return status == StatesResponseStatus.ERROR;
    }

    /**
     * Drops any collected results so an error reply carries no partial state, then fills message
     * and stack from the exception.
     */
    public void fail(final Exception e) {
        variables.clear();
        objects.clear();
        clientActions.clear();
        StringBuilder errorMessage;
        if (e instanceof WebAppException) {
            errorMessage = new StringBuilder(e.getMessage());
        } else {
            // Other exceptions start with their message, or the class name when it is null, and
            // append each cause message until a cause has none: "a" caused by "b" caused by a
            // message-less cause gives "a b".
            errorMessage = new StringBuilder(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
            Throwable error = e.getCause();
            while (error != null && error.getMessage() != null) {
                errorMessage.append(" ").append(error.getMessage());
                error = error.getCause();
            }
        }
        status = StatesResponseStatus.ERROR;
        stack = ExceptionUtils.getStackTrace(e);
        message = errorMessage.toString();
    }
}
