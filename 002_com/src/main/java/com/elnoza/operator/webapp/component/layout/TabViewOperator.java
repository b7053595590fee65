/*
 * Turns the multiview output into a webix tabview. It moves the multiview-specific settings into a
 * nested "multiview" object and adds a tab bar whose Change event sets the same backing variable.
 * It also wraps each child as a header plus a body. The backing variable itself is defined by the
 * MultiViewOperator call.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.actions.SetVariableAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.HashMap;

public class TabViewOperator extends MultiViewOperator {



	public TabViewOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public WebAppComponentObject generateComponent() throws OperatorException {
		WebAppComponentObject component = super.generateComponent();
		// The nested object is built from the current values before the chained unset calls remove
		// them from the top level. animate is read again from the parameter, because the
		// superclass writes it only when it is false.
		component.getComponentSettings().set("view", "tabview").set("multiview",
				new ComplexSettingValue()
						.set("dynamic_view_container", component.getComponentSettings().get("dynamic_view_container"))
						.set("initialBatch", component.getComponentSettings().get("initialBatch"))
						.set("fitBiggest", component.getComponentSettings().get("fitBiggest"))
						.set("keepViews", component.getComponentSettings().get("keepViews")).set("animate", getParameterAsBoolean(PARAMETER_ANIMATE)))
				.unset("dynamic_view_container").unset("initialBatch").unset("fitBiggest").unset("keepViews").unset("animate");
		ComplexSettingValue setValueAction = new SetVariableAction(new Variable(getComponentBackingVariableName()), "{0}").asSettingValue();
		setValueAction.set("direct", true);
		// An empty tabbar object is created first so the cast and event registration below have a
		// target.
		component.getComponentSettings().set("tabbar", new ComplexSettingValue());

		AbstractControlComponentOperator.setEventActions((ComplexSettingValue) component.getComponentSettings().get("tabbar"), WebixResources.WebixEvents.Change.toString(), new ListSettingValue(setValueAction));

		return component;
	}

	@Override
	protected void alterSettingsForEachChild(AbstractSettingValue child, int index) {
		super.alterSettingsForEachChild(child, index);
		// The cast assumes every child is complex, unlike the superclass, which checks the type
		// first.
		ComplexSettingValue body = (ComplexSettingValue) child;

		// The settings are copied before clearing. For example, a child {id "a", header "A", batch
		// "a"} becomes {header "A", body {id "a", header "A", batch "a"}}, so the batch set by the
		// superclass ends up inside the body.
		HashMap<String, AbstractSettingValue> settings = new HashMap<>(body.getSettings());
		body.getSettings().clear();
		body.set("header", settings.get("header")).set("body", new ComplexSettingValue(settings));
	}


}
