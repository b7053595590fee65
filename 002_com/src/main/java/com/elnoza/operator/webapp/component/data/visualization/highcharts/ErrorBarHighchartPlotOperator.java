/*
 * Error bar series built on the range series of its superclass. It forces the series type to
 * "errorbar" after the superclass has filled in the settings, and it withdraws the "type"
 * parameter so the user cannot choose a type. Its hooks drop the y, name and colour attributes and
 * keep x and a fixed colour.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.parameters.ParameterTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;

import java.util.List;

public class ErrorBarHighchartPlotOperator extends RangeHighchartPlotOperator {

	public ErrorBarHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = super.generateSeries();
		// Set after super.generateSeries, so it replaces any type written there.
		series.getComponentSettings().set("type", "errorbar");
		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Removes the parameter keyed "type" from the inherited list, which leaves the value set
		// in generateSeries as the only source of the type.
		types.remove(ParameterTools.getParameterByKey(types, "type"));
		return types;
	}

	@Override
	protected boolean isSupportingColor() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeY() {
		return false;
	}

	@Override
	protected boolean isSupportingDashStyle() {
		return false;
	}

	@Override
	protected boolean isSupportingAttributeX() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeName() {
		return false;
	}

	@Override
	protected boolean isSupportingAttributeColor() {
		return false;
	}

}
