/*
 * Configures the base editor as a radio group whose choices come from a list parameter of id and
 * value pairs. generateComponent turns each pair into an option object and writes them all as the
 * "options" list; getParameterTypes declares that list as required, places it before the inherited
 * parameters and marks every parameter non-expert.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RadioOperator extends AbstractEditorComponentOperator {

    public static final String PARAMETER_OPTIONS = "options";
    public static final String PARAMETER_OPTIONS_KEY = "option_id";
    public static final String PARAMETER_OPTIONS_VALUE = "option_value";

    public RadioOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        // The base settings are built first, and "radio" then replaces the base "text" view.
        EditorComponentObject component = super.generateComponent();
        // add specific webix attributes
        component.getComponentSettings().set("view", "radio");

        // add the options
        List<AbstractSettingValue> options = (List) getParameterList(PARAMETER_OPTIONS).stream()
                .map(it -> new ComplexSettingValue()
                        .set("id", it[0])
                        .set("value", it[1]))
                .collect(Collectors.toList());

        // Each list entry is a string array holding option_id at index 0 and option_value at index
        // 1, in the order the ParameterTypeList declares them; for example, an entry of "a" and
        // "Apple" becomes an option with id "a" and value "Apple". The raw List cast lets the
        // ComplexSettingValue results fill a List of AbstractSettingValue. The options keep the
        // list's order, and an empty list gives an empty options list.
        component.getComponentSettings().set("options", new ListSettingValue().addAll(options));

        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        ParameterType optionsParameter = new ParameterTypeList(PARAMETER_OPTIONS, "sets the options to choose from",
                new ParameterTypeString(PARAMETER_OPTIONS_KEY, ""),
                new ParameterTypeString(PARAMETER_OPTIONS_VALUE, ""));

        // The options list is required and is placed ahead of the inherited parameters.
        optionsParameter.setOptional(false);
        optionsParameter.setExpert(false);
        types.add(optionsParameter);

        types.addAll(super.getParameterTypes());

        // Clears the expert flag on the inherited parameters as well, overriding the base class
        // settings.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

}
