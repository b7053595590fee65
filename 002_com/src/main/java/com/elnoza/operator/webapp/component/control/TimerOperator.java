/*
 * Builds the settings for a timer that is never shown. It fires its collected actions on each
 * tick. The superclass gathers the actions, and this class sets the interval and limit. It then
 * moves the action list under the "onTick" event.
 */
package com.elnoza.operator.webapp.component.control;

import com.elnoza.objects.webapp.ControlComponentObject;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

/**
 * This {@link TimerOperator} represents a timer that triggers its actions on every tick.
 */
public class TimerOperator extends AbstractControlComponentOperator {

    public static final String ACTIONS_EVENT = "onTick";
    public static final String PARAMETER_INTERVAL = "interval";
    public static final String PARAMETER_LIMIT = "limit";


    public TimerOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public ControlComponentObject generateComponent() throws OperatorException {
        ControlComponentObject component = new ControlComponentObject(super.generateComponent());

        // "value" carries the tick interval, whose parameter has a lower bound of 4.
        component.getComponentSettings().set("view", "timer").set("value", getParameterAsInt(PARAMETER_INTERVAL))
                .set("limit", getParameterAsInt(PARAMETER_LIMIT));


        ListSettingValue actions = (ListSettingValue) component.getComponentSettings().get("actions");
        // A missing list becomes an empty one, so "onTick" is always present.
        actions = actions == null ? new ListSettingValue() : actions;
        // Removal must come before setEventActions, whose cast to ComplexSettingValue would throw
        // on the list left here.
        component.getComponentSettings().unset("actions");
        setEventActions(component.getComponentSettings(), ACTIONS_EVENT, actions);

        return component;
    }

    @Override
    public boolean isComponentViewable() {
        // Returns false, marking the timer as having no visible view.
        return false;
    }

    @Override
    public boolean isSupportingDisabling() {
        return true;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Appends to the list the superclass returns, so the inherited parameters come first, and
        // no expert flag is changed.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeInt(PARAMETER_INTERVAL, "", 4, Integer.MAX_VALUE, false));
        // The limit accepts 0 up to Integer.MAX_VALUE, and its default is 0.
        types.add(new ParameterTypeInt(PARAMETER_LIMIT, "", 0, Integer.MAX_VALUE, 0, false));
        return types;
    }
}
