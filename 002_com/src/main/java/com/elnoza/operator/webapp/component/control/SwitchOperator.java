/*
 * Builds the settings for an on/off switch whose actions come from two subprocesses, "On" and
 * "Off". It skips the superclass's action collection and builds from the default component
 * settings. It sets the labels and the initial value, then reads each subprocess's inner sinks
 * into a separate list. Those lists are filed under the change-to-on and change-to-off events.
 * Here unconnected ports are not skipped before reading, collections are not flattened, and
 * multiple actions are not wrapped into a combined action.
 */
package com.elnoza.operator.webapp.component.control;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.component.WebixResources;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link SwitchOperator} represents a button that switches values.
 */
public class SwitchOperator extends AbstractControlComponentOperator {

    public static final String PARAMETER_LABEL_ON = "label_on";
    public static final String PARAMETER_LABEL_OFF = "label_off";
    public static final String PARAMETER_DEFAULT_VALUE = "default_value_on";
    public static final String PARAMETER_ACTION = "control";
    public static final String PARAMETER_SET_VARIABLE_NAME = "variable";
    public static final String PARAMETER_SET_VARIABLE_VALUE = "variable_value";
    public static final String WEBIX_LABEL_ON = "onLabel";
    public static final String WEBIX_LABEL_OFF = "offLabel";
    public static final String EVENT_ON_CHANGE_ON = "onChange(1)";
    public static final String EVENT_ON_CHANGE_OFF = "onChange(0)";

    public SwitchOperator(OperatorDescription description) {
        super(description);
        // Adds a second execution unit at index 1, so index 0 is "On" and index 1 is "Off";
        // generateComponent relies on that order.
        addSubprocess(1);
        this.getSubprocess(0).setName("On");
        this.getSubprocess(1).setName("Off");
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        // Calls defaultGenerateComponent directly instead of super.generateComponent, so the
        // superclass's action list and its combined wrapping are not applied here.
        WebAppComponentObject component = ComponentOperator.defaultGenerateComponent(this);

        // The default is encoded as a raw number: default_value_on true gives value 1, and false
        // gives 0.
        component.getComponentSettings().set("view", "switch").set(WEBIX_LABEL_ON, getParameterAsTranslatedString(PARAMETER_LABEL_ON))
                .set(WEBIX_LABEL_OFF, getParameterAsTranslatedString(PARAMETER_LABEL_OFF))
                .set("value", new RawSettingValue(getParameterAsBoolean(PARAMETER_DEFAULT_VALUE) ? 1 : 0));

        ListSettingValue onActions = new ListSettingValue();
        ListSettingValue offActions = new ListSettingValue();

        ExecutionUnit executionUnitOn = getSubprocess(0);
        ExecutionUnit executionUnitOff = getSubprocess(1);

        // Building actions list
        for (InputPort port : executionUnitOn.getInnerSinks().getAllPorts()) {

            // Sinks that return null are skipped, and the rest keep port order in the list.
            WebAppComponentObject action = port.getDataOrNull(WebAppComponentObject.class);

            if (action != null) {
                onActions.add(action.getComponentSettings());
            }
        }


        // This loop mirrors the one above and feeds the "Off" list from subprocess 1.
        for (InputPort port : executionUnitOff.getInnerSinks().getAllPorts()) {

            WebAppComponentObject action = port.getDataOrNull(WebAppComponentObject.class);

            if (action != null) {
                offActions.add(action.getComponentSettings());
            }
        }


        // Both events are always set, even with empty lists, and the second call keeps the first
        // event's entry in the map.
        setEventActions(component.getComponentSettings(), WebixResources.WebixEvents.ChangeToOn.toString(), onActions);
        setEventActions(component.getComponentSettings(), WebixResources.WebixEvents.ChangeToOff.toString(), offActions);

        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<ParameterType>();

        types.add(new ParameterTypeString(PARAMETER_LABEL_ON, "", false, false));
        types.add(new ParameterTypeString(PARAMETER_LABEL_OFF, "", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_DEFAULT_VALUE, "", false, true));
        // The label and default parameters come before the inherited ones.
        types.addAll(super.getParameterTypes());

        // Every parameter, inherited ones included, is marked non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }

        return types;
    }

}
