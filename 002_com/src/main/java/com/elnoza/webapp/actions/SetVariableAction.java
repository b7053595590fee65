/*
 * Stores one fixed string value in a named variable and serializes it together with a sync flag.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppException;
import com.solrevex.operator.UserError;

public class SetVariableAction implements WebAppAction{
	public static final String TYPE_SET_VARIABLE = "setVariable";
	public static final String JSON_PROPERTY_VALUE = "value";
	public static final String JSON_PROPERTY_NAME = "name";

	private final String name;
	private final String value;

	/**
	 * Defaults to true; it appears only in asSettingValue output and does not change
	 * performAction.
	 */
	private boolean sync = true;

	public SetVariableAction(Variable variable, String value) {
		// Keeps only the variable's name, which is rebuilt into a Variable when the action runs.
		this.name = variable.getName();
		this.value = value;
	}

	@JsonCreator
	private SetVariableAction(@JsonProperty(JSON_PROPERTY_NAME) String name, @JsonProperty(JSON_PROPERTY_VALUE) String value) {
		this.name = name;
		this.value = value;
	}

	public void setSync(boolean sync){
		this.sync = sync;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		try {
			// Building the Variable validates the name, so an illegal name surfaces as a
			// WebAppException. In WebAppSession the delta records the name only when the stored
			// value actually changes.
			session.setVariable(new Variable(name), value);
		} catch (UserError e) {
			throw new WebAppException("Illegal variable name: "+e.getMessage(), e);
		}
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_SET_VARIABLE).set(JSON_PROPERTY_NAME, name).set(JSON_PROPERTY_VALUE, value).set(JSON_PROPERTY_SYNC,sync);
	}
}
