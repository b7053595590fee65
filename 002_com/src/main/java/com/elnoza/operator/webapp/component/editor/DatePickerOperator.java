/*
 * Configures the base editor as a date picker, setting the view, a date value parser, an optional
 * clock, a display format and the calendar's initial view. getParameterTypes adds the date
 * parameters ahead of the inherited ones and then marks every parameter, inherited ones included,
 * as non-expert.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.operator.webapp.component.WebixResources;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.ArrayList;
import java.util.List;

public class DatePickerOperator extends AbstractEditorComponentOperator {

    public static final String PARAMETER_INCLUDE_TIME = "include_time";
    public static final String PARAMETER_FORMAT = "date_format";
    public static final String PARAMETER_TYPE = "type";

    public DatePickerOperator(OperatorDescription description) {
        super(description);
    }


    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        EditorComponentObject component = super.generateComponent();
        // Overwrites the base "text" view. The format parameter is converted with
        // WebixResources.toWebixDateFormat and written only if the result is non-empty. timepicker
        // is always written, as false when include_time is off.
        component.getComponentSettings().set("view", "datepicker")
                .set("value_parser", "date")
                .set("timepicker", getParameterAsBoolean(PARAMETER_INCLUDE_TIME))
                .setIfNotEmpty("format", WebixResources.toWebixDateFormat(getParameterAsString(PARAMETER_FORMAT)))
                .setIfNotEmpty("type", getParameterAsString(PARAMETER_TYPE));
        return component;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeDateFormat(PARAMETER_FORMAT,
                "Configure the date format of this datepicker value.", "", true));

        types.add(new ParameterTypeStringCategory(PARAMETER_TYPE,
                "Configure the datepicker calendar default view (the calendar is displayed when the user clicks on calendar icon)",
                new String[] { "day", "month", "year" }, "day"));

        ParameterType includeTime = new ParameterTypeBoolean(PARAMETER_INCLUDE_TIME,
                "enables a clock for time selection",
                false);
        // Shown only while type equals "day"; for the month or year views the option is hidden,
        // but its stored value is still read for timepicker.
        includeTime.registerDependencyCondition(
                new EqualStringCondition(getParameterHandler(), PARAMETER_TYPE, false, new String[] { "day" }));

        types.add(includeTime);

        // add all other parameters for the action, tooltip and helper parameter
        types.addAll(super.getParameterTypes());

        // Overrides the expert flags set by the base class, so label_width and input_width, for
        // example, also appear as normal parameters here.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }

        return types;
    }
}
