/*
 * Produces a pie series: on top of the base series it fixes the type to "pie" and sets
 * colorByPoint from the auto_color parameter. The inherited color_attribute parameter is made
 * dependent on auto_color. The flags enable the name and color attributes and disable color, dash
 * style and the x attribute.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.parameters.ParameterTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.List;

public class PieHighchartPlotOperator extends AbstractHighchartPlotOperator {

	public static final String PARAMETER_AUTO_COLOR = "auto_color";

	public PieHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = super.generateSeries();

		// The type is always "pie" here, whatever the parameters say; colorByPoint copies
		// auto_color, which defaults to true.
		series.getComponentSettings().set("type", "pie").set("colorByPoint", getParameterAsBoolean(PARAMETER_AUTO_COLOR));

		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(
				new ParameterTypeBoolean(PARAMETER_AUTO_COLOR, "Tell the chart to automatically color each pie slice", true));
		// The condition is registered on the color_attribute parameter taken from the inherited
		// list. It links that parameter to the value of auto_color, which is added just above.
		ParameterTools.getParameterByKey(types, "color_attribute")
				.registerDependencyCondition(
						new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_COLOR, true, false));
		return types;
	}

	@Override
	protected boolean isSupportingColor() {
		return false;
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
