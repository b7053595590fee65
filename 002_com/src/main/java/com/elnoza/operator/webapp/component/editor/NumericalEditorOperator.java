/*
 * Configures the base editor as a numeric counter or slider with a step size and optional bounds.
 * generateComponent writes the view named by the type parameter, then defaults min and max to the
 * full finite double range and narrows them to any bounds the user has set; sliders also get a
 * title. getParameterTypes declares type, step, min and max ahead of the inherited parameters,
 * makes min and max mandatory only for sliders, and marks every parameter non-expert.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.settings.NumericSettingValue;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;

public class NumericalEditorOperator extends AbstractEditorComponentOperator {

    public static final String PARAMETER_STEP = "step";
    public static final String PARAMETER_MIN = "min";
    public static final String PARAMETER_MAX = "max";
    public static final String PARAMETER_TYPE = "type";

    public NumericalEditorOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        EditorComponentObject component = super.generateComponent();
        // The type parameter's value, "counter" or "slider", is used directly as the view and
        // replaces the base "text".
        component.getComponentSettings()
                .set("view", getParameterAsString(PARAMETER_TYPE))
                .setIfNotEmpty("step", new NumericSettingValue(getParameterAsDouble(PARAMETER_STEP)));

        // Writes -Double.MAX_VALUE and Double.MAX_VALUE first so both keys are always present. An
        // unset bound keeps its extreme: for example, min set to 0 with max unset gives the range
        // 0 to Double.MAX_VALUE.
        component.getComponentSettings().set(PARAMETER_MIN, -Double.MAX_VALUE).set(PARAMETER_MAX, Double.MAX_VALUE);

        if (isParameterSet(PARAMETER_MAX)) {
            component.getComponentSettings().set(PARAMETER_MAX, new NumericSettingValue(getParameterAsDouble(PARAMETER_MAX)));
        }
        if (isParameterSet(PARAMETER_MIN)) {
            component.getComponentSettings().setIfNotEmpty(PARAMETER_MIN, new NumericSettingValue(getParameterAsDouble(PARAMETER_MIN)));
        }
        if (getParameterAsString(PARAMETER_TYPE).equals("slider")) {
            // Only sliders get a title setting; counters have none.
            component.getComponentSettings().set("title", "#value#");
        }
        return component;
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeStringCategory(PARAMETER_TYPE, "the type of this numerical editor",
                new String[] { "counter", "slider" }, "counter", false));

        // The lower limit Double.MIN_VALUE is the smallest positive double, so zero and negative
        // steps fall outside the range; the default step is 1.0.
        types.add(new ParameterTypeDouble(PARAMETER_STEP, "sets a step to the next value", Double.MIN_VALUE,
                Double.MAX_VALUE,
                1.0));

        // isConditionFullfilled always returns true, so min and max stay visible for both types;
        // becomeMandatory makes them required only while type is set to "slider".
        ParameterCondition typeIsSliderCondition = new ParameterCondition(getParameterHandler(), PARAMETER_TYPE, false) {

            @Override
            public boolean isConditionFullfilled() {
                return true;
            }

            @Override
            public boolean becomeMandatory() {
                // An unset type never makes the bounds mandatory, and an UndefinedParameterError
                // while reading it is printed and treated as not mandatory.
                if (isParameterSet(conditionParameter)) {
                    try {
                        return getParameterAsString(conditionParameter).equals("slider");
                    } catch (UndefinedParameterError undefinedParameterError) {
                        undefinedParameterError.printStackTrace();
                        return false;
                    }
                }
                return false;
            }
        };
        // Neither bound has a default, which is why generateComponent checks isParameterSet before
        // reading it.
        ParameterTypeDouble parameterMin = new ParameterTypeDouble(PARAMETER_MIN,
                "minimal value for a control.", -Double.MAX_VALUE, Double.MAX_VALUE);
        parameterMin.registerDependencyCondition(typeIsSliderCondition);
        types.add(parameterMin);

        // add max parameter
        ParameterTypeDouble parameterMax = new ParameterTypeDouble(PARAMETER_MAX,
                "maximum value for a control.", -Double.MAX_VALUE, Double.MAX_VALUE);
        parameterMax.registerDependencyCondition(typeIsSliderCondition);
        types.add(parameterMax);

        types.addAll(super.getParameterTypes());

        // Also clears the expert flag on inherited parameters such as label_width and input_width.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    protected boolean isSupportingPlaceholder() {
        return false;
    }
}
