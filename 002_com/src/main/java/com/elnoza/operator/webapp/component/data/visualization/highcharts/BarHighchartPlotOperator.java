/*
 * Column or bar series: adds orientation and auto-colour parameters on top of the shared ones,
 * sets the series type and per-point colouring in generateSeries, and switches the chart's x axis
 * to categories.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.parameters.ParameterTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.List;

public class BarHighchartPlotOperator extends AbstractHighchartPlotOperator {

	public static final String PARAMETER_AUTO_COLOR = "auto_color";
	public static final String PARAMETER_HORIZONTAL = "horizontal";

	public BarHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = super.generateSeries();
		// horizontal true gives type "bar" and false gives "column"; colorByPoint mirrors
		// auto_color.
		series.getComponentSettings().set("type", getParameterAsBoolean(PARAMETER_HORIZONTAL) ? "bar" : "column")
				.set("colorByPoint", getParameterAsBoolean(PARAMETER_AUTO_COLOR));

		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		/* BarChart series specific parameters */
		types.add(new ParameterTypeBoolean(PARAMETER_HORIZONTAL, "If checked, the bars will be displayed horizontally starting form the left side", true));
		types.add(new ParameterTypeBoolean(PARAMETER_AUTO_COLOR, "Tell the chart to automatically color each pie slice", true));
		// This lookup finds the parameter because isSupportingAttributeColor returns true below.
		// The condition offers the colour attribute only when auto colouring is off and no fixed
		// colour is set: auto_color on gives false; auto_color off with color #FF0000 gives false;
		// neither set gives true.
		ParameterType parameterByKey = ParameterTools.getParameterByKey(types, PARAMETER_ATTRIBUTE_COLOR);
		parameterByKey.registerDependencyCondition(new ParameterCondition(getParameterHandler(), true) {

			@Override
			public boolean isConditionFullfilled() {
				if (isParameterSet(PARAMETER_AUTO_COLOR) && getParameterAsBoolean(PARAMETER_AUTO_COLOR)) {
					return false;
				}
				return !isParameterSet(PARAMETER_COLOR);
			}
		});
		return types;
	}

	@Override
	protected void overrideChartSettings(ComplexSettingValue chartSettings) {
		// Uses a category axis because this series maps no x attribute (isSupportingAttributeX
		// returns false).
		chartSettings.set("xAxis", new ComplexSettingValue().set("type", "category"));
	}

	@Override
	protected boolean isSupportingColor() {
		return true;
	}

	@Override
	protected boolean isSupportingDashStyle() {
		return false;
	}

	@Override
	protected boolean isSupportingAttributeX() {
		return false;
	}

	@Override
	protected boolean isSupportingAttributeName() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeColor() {
		return true;
	}

}
