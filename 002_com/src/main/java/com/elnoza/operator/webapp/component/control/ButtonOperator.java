/*
 * Builds the settings for a clickable button. The actions that the superclass collected are moved
 * under the click event. It first takes the superclass's output, then sets view, text, icon,
 * alignment, width and look. Parameters for look, text, icon and alignment sit ahead of the
 * inherited ones.
 */
package com.elnoza.operator.webapp.component.control;

import com.elnoza.objects.webapp.ControlComponentObject;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.parameter.ParameterTypeIcon;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * This {@link ButtonOperator} represents the basic clickable button.
 */
public class ButtonOperator extends AbstractControlComponentOperator {

    public static final String PARAMETER_TEXT = "text";
    public static final String PARAMETER_ICON = "icon";
    public static final String PARAMETER_ALIGN = "align";
    public static final String PARAMETER_TYPE = "type";

    public ButtonOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public ControlComponentObject generateComponent() throws OperatorException {
        // Wraps the superclass result, which already holds the collected actions under "actions".
        ControlComponentObject component = new ControlComponentObject(super.generateComponent());

        // The same translated text fills both "value" and "label", and each is set only through
        // setIfNotEmpty.
        String textParameterValue = getParameterAsTranslatedString(PARAMETER_TEXT);

        // The chain runs left to right, so "width" is read into "inputWidth" before "unset"
        // removes it.
        component.getComponentSettings().set("view", "button").setIfNotEmpty("value", textParameterValue).setIfNotEmpty("label", textParameterValue)
                .setIfNotEmpty("icon", getParameterAsString(PARAMETER_ICON)).setIfNotEmpty("align", getParameterAsString(PARAMETER_ALIGN))
                .set("inputWidth", component.getComponentSettings().get("width")).unset("width")
                .set("type", getParameterAsString(PARAMETER_TYPE));


        ListSettingValue actions = (ListSettingValue) component.getComponentSettings().get("actions");
        // When no list is present, an empty one is used, so the click event always gets an entry.
        actions = actions == null ? new ListSettingValue() : actions;

        // The list must be removed first, because setEventActions casts the "actions" entry to
        // ComplexSettingValue and would throw a ClassCastException on a list.
        component.getComponentSettings().unset("actions");
        setEventActions(component.getComponentSettings(), WebixResources.WebixEvents.Click.toString(), actions);

        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // Offers three looks, and "base" is the default.
        types.add(new ParameterTypeStringCategory(PARAMETER_TYPE, "The look and feel of the button", new String[] {"base", "icon", "iconTop"}, "base",
                false));

        types.add(new ParameterTypeString(PARAMETER_TEXT, "defines the text displayed on the button", true, true));

        ParameterType icon = new ParameterTypeIcon(PARAMETER_ICON,
                "defines the icon to be displayed on the icon type button. If an external icon library is used, you could insert the icon code here ex.(fa fa-arrow-up)",
                "wxi-dots");
        // Makes the icon parameter depend on the type being "icon" or "iconTop".
        icon.registerDependencyCondition(new EqualStringCondition(getParameterHandler(), PARAMETER_TYPE, true, "icon", "iconTop"));
        types.add(icon);

        types.add(new ParameterTypeStringCategory(PARAMETER_ALIGN, "Align a button with relation to a parent view", new String[] {"left", "center", "right"},
                "left", false));

        // Inherited parameters follow the button's own, so the button's parameters come first in
        // the list.
        types.addAll(super.getParameterTypes());

        // Every parameter, inherited ones included, is marked non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }

        return types;
    }

    @Override
    public boolean isSupportingTooltip() {
        return true;
    }
}
