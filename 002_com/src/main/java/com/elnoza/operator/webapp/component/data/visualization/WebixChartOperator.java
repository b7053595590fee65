/*
 * Concrete bar chart operator that turns on every optional feature of its parent. After the
 * parent's settings are built, it overrides them with chart type, orientation, preset, bar width
 * and gradient. Its parameter list makes every parameter non-expert, including inherited ones.
 */
package com.elnoza.operator.webapp.component.data.visualization;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeStringCategory;

import java.util.ArrayList;
import java.util.List;

public class WebixChartOperator extends AbstractChartComponentOperator {

    public static final String WEBIX_ATTRIBUTE_BAR_WIDTH = "barWidth";
    public static final String WEBIX_ATTRIBUTE_PRESET = "preset";

    public static final String PARAMETER_TYPE_HORIZONTAL = "horizontal";
    public static final String PARAMETER_TYPE_BAR_WIDTH = "bar_width";
    public static final String PARAMETER_TYPE_GRADIENT_METHOD = "gradient_method";
    public static final String PARAMETER_TYPE_CHART_TYPE = "chart_type";

    public WebixChartOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();

        // Sets "view" again and picks the chart type from the category parameter, which is either
        // "bar" or "stackedBar".
        component.getComponentSettings()
                .set("view",
                     "chart")
                .set("type", getParameterAsString(PARAMETER_TYPE_CHART_TYPE));

        // Horizontal charts append "H" to the type just set, so "bar" becomes "barH" and
        // "stackedBar" becomes "stackedBarH".
        if (getParameterAsBoolean(PARAMETER_TYPE_HORIZONTAL)) {
            component.getComponentSettings()
                    .set("type",
                         component.getComponentSettings().get("type") + "H");
        }

        // The preset is always "column". Bar width comes from an int parameter limited to 0–600
        // with a default of 30. The gradient is added only when a non-empty choice is made.
        component.getComponentSettings()
                .set(WEBIX_ATTRIBUTE_PRESET, "column")
                .set(WEBIX_ATTRIBUTE_BAR_WIDTH, getParameterAsInt(PARAMETER_TYPE_BAR_WIDTH))
                .setIfNotEmpty("gradient",
                               getParameterAsString(PARAMETER_TYPE_GRADIENT_METHOD));

        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<ParameterType>();

        types.add(new ParameterTypeStringCategory(PARAMETER_TYPE_CHART_TYPE,
                "'bar' by default, or 'stackedBar' for combining multiple sets' bars in one bar.",
                new String[] { "bar", "stackedBar" }, "bar", false));
        types.add(new ParameterTypeBoolean(PARAMETER_TYPE_HORIZONTAL, "Wither the chart will be horizontal or not.", false));
        types.add(new ParameterTypeInt(PARAMETER_TYPE_BAR_WIDTH, "define the width for each bar in pixels", 0, 600, 30));
        // The choice list starts with an empty entry and has no default, so leaving it empty
        // writes no gradient.
        ParameterType gradient = new ParameterTypeStringCategory(PARAMETER_TYPE_GRADIENT_METHOD, "gradient for each bar",
                new String[] { "", "falling", "rising", "3D", "light" }, null, true);
        gradient.setOptional(true);
        types.add(gradient);

        // Parent parameters are appended after this class's own, and the loop below marks every
        // one of them as non-expert.
        types.addAll(super.getParameterTypes());
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    /**
     * Every flag returns true, so all of the parent's optional parameters and settings are active.
     */
    @Override
    public boolean supportXAxis() {
        return true;
    }

    @Override
    public boolean supportSimpleValueAttribute() {
        return true;
    }

    @Override
    public boolean supportColorAttribute() {
        return true;
    }

    @Override
    public boolean supportTooltipAttribute() {
        return true;
    }

    /**
     * Returning false means this operator cannot be disabled.
     */
    @Override
    public boolean isSupportingDisabling() {
        return false;
    }

}
