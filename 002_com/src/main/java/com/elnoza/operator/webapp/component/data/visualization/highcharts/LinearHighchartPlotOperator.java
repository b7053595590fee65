/*
 * Produces a line-style chart series: it takes the series built by AbstractHighchartPlotOperator
 * and writes the chosen series type into it. The capability flags turn on color, dash style and
 * the x attribute, and turn off the name and color attributes.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;

import java.util.List;

public class LinearHighchartPlotOperator extends AbstractHighchartPlotOperator {

	/**
	 * Used both as the parameter key and as the key written into the series settings.
	 */
	public static final String PARAMETER_SERIES_TYPE = "type";

	public LinearHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		// Extends the series from the base class instead of building a new one, so the "type" key
		// is added on top of whatever the base already set.
		ChartPlotObject series = super.generateSeries();
		series.getComponentSettings().set(PARAMETER_SERIES_TYPE, getParameterAsString(PARAMETER_SERIES_TYPE));
		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// This parameter is appended after all inherited parameters. Its choices are "line",
		// "area" and "areaspline", with "line" as the default.
		types.add(new ParameterTypeStringCategory(PARAMETER_SERIES_TYPE,
				"The type of this linear series. (see more about series types on Highcharts Docs)", new String[]{"line", "area", "areaspline"},
				"line", false));
		return types;
	}

	@Override
	protected boolean isSupportingColor() {
		return true;
	}

	@Override
	protected boolean isSupportingDashStyle() {
		return true;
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
