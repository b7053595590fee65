/*
 * Runs a list of actions as one action and serializes them as a nested list.
 */
package com.elnoza.webapp.actions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebAppException;

import java.util.List;
import java.util.stream.Collectors;

public class CombinedAction implements WebAppAction {
	public static final String TYPE_COMBINED = "combined";
	public static final String JSON_PROPERTY_ACTIONS = "actions";

	private List<WebAppAction> actions;

	@JsonCreator
	public CombinedAction(@JsonProperty(JSON_PROPERTY_ACTIONS) List<WebAppAction> actions) {
		this.actions = actions;
	}

	@Override
	public void performAction(Session session) throws WebAppException {
		// Sub-actions run in list order on the same session; the first WebAppException stops the
		// rest, and changes made by earlier ones stay.
		for (WebAppAction action : actions) {
			action.performAction(session);
		}
	}

	@Override
	public ComplexSettingValue asSettingValue() {
		// Each sub-action serializes itself, so nested combined actions keep their depth inside
		// the actions list.
		List<ComplexSettingValue> subActions = actions.stream().map(WebAppAction::asSettingValue).collect(Collectors.toList());
		return new ComplexSettingValue().set(JSON_PROPERTY_TYPE, TYPE_COMBINED).set(JSON_PROPERTY_ACTIONS, new ListSettingValue().addAll(subActions));
	}
}
