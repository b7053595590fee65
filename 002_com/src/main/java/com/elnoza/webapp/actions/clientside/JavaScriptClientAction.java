package com.elnoza.webapp.actions.clientside;

import com.fasterxml.jackson.annotation.JsonGetter;

/**
 * A frontend action that can be used to run pure JavaScript code in the client.
 */
public class JavaScriptClientAction implements ClientAction {
    /**
     * Serialized to JSON as "script" and sent to the client unchanged.
     */
    private final String script;

    public JavaScriptClientAction(String javaScript) {
	this.script = javaScript;
    }
    
    @JsonGetter("script")
    public String getScript() {
	return script;
    }
}
