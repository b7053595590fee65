/*
 * Removes every app object, variable and session object listed for the session, then restores
 * variable defaults and reruns the app's initialization action.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.WebAppException;

import java.util.LinkedHashSet;
import java.util.Set;

public class ResetAppAction implements WebAppAction {

	public static final String TYPE_RESET_APP = "resetApp";

	@JsonCreator
	public ResetAppAction() {

	}
	@Override
	public void performAction(Session session) throws WebAppException {
		// Names are copied first so the removal loops iterate fixed sets rather than collections
		// returned by the store.
		Set<String> affectedObjectNames = new LinkedHashSet<>(session.getAppObjects());
		Set<Variable> affectedVariableNames = new LinkedHashSet<>(session.getVariables());
		Set<String> affectedSessionObjectNames = new LinkedHashSet<>(session.getSessionObjects());

		affectedObjectNames.forEach(session::resetAppObject);
		affectedVariableNames.forEach(session::resetVariable);
		affectedSessionObjectNames.forEach(session::resetSessionObject);

		// The delta is cleared before defaults are set; because the entries were just removed,
		// each setVariable below finds none and records its variable, so the delta ends up naming
		// every defined variable.
		session.resetDelta();
		WebApp webApp = session.getWebApp();
		for (Variable variable : webApp.getDefinedVariableNames()) {

			session.setVariable(variable, webApp.getVariableDefault(variable));
		}

		webApp.getInitializationAction().performAction(session);
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_RESET_APP);
	}
}
