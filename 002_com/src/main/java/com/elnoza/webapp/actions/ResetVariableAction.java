/*
 * Sets one variable back to the app's default value and serializes as its type and name.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppException;
import com.solrevex.operator.UserError;

public class ResetVariableAction implements WebAppAction{
	public static final String TYPE_RESET_VARIABLE = "resetVariable";
	public static final String JSON_PROPERTY_NAME = "name";

	private String name;

	public ResetVariableAction(Variable variable) {
		// Keeps only the name; a Variable is rebuilt when the action runs.
		this.name = variable.getName();
	}

	@JsonCreator
	private ResetVariableAction(@JsonProperty(JSON_PROPERTY_NAME) String name){
		this.name = name;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		try {
			// Building the Variable validates the name, so a bad name from JSON becomes a
			// WebAppException. The default is written through setVariable instead of removing the
			// entry, so in WebAppSession a changed value enters the delta.
			Variable variable = new Variable(name);
			session.setVariable(variable, session.getWebApp().getVariableDefault(variable));
		} catch (UserError e) {
			throw new WebAppException("Illegal variable name: "+e.getMessage(), e);
		}

	}

	@Override
	public ComplexSettingValue asSettingValue() {
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_RESET_VARIABLE).set(JSON_PROPERTY_NAME,name);
	}
}
