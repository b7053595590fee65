/*
 * Produces a range series with a low and a high value per point. It adds the names of the low and
 * high attributes to the base series' mapping, and writes the series type only when that parameter
 * is set. The new parameters are placed right after x_attribute. The y attribute is disabled, and
 * the "more" feature is requested, which HighchartOperator then records on the chart component.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.parameters.ParameterTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;

import java.util.List;

public class RangeHighchartPlotOperator extends AbstractHighchartPlotOperator {

	public static final String PARAMETER_SERIES_TYPE = "type";
	private static final String PARAMETER_LOW = "low_attribute";
	private static final String PARAMETER_HIGH = "high_attribute";

	public RangeHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = super.generateSeries();
		// setIf writes "type" only when the parameter is set, so an unset type leaves the base
		// series without that key.
		series.getComponentSettings().setIf(isParameterSet(PARAMETER_SERIES_TYPE), PARAMETER_SERIES_TYPE,
				getParameterAsString(PARAMETER_SERIES_TYPE));
		// The base series must already hold a "mapping" object; low and high are added next to its
		// existing entries.
		ComplexSettingValue mapping = (ComplexSettingValue) series.getComponentSettings().get("mapping");
		mapping.set("low", getParameterAsString(PARAMETER_LOW)).set("high", getParameterAsString(PARAMETER_HIGH));
		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The insertion point is just after x_attribute. For example, if x_attribute is at index
		// 2, low goes to 3, high to 4 and type to 5.
		int parameterXIndex = types.indexOf(ParameterTools.getParameterByKey(types, "x_attribute")) + 1;
		types.add(parameterXIndex++, new ParameterTypeWebAppObjectAttribute(PARAMETER_LOW,
				"Object's attribute which will be used as the low value of the point.", metaDataProvider, true));
		types.add(parameterXIndex++, new ParameterTypeWebAppObjectAttribute(PARAMETER_HIGH,
				"Object's attribute which will be used as the high value of the point.", metaDataProvider, true));
		// The choices are "arearange" and "columnrange", with "arearange" as the default.
		types.add(parameterXIndex, new ParameterTypeStringCategory(PARAMETER_SERIES_TYPE,
				"The type of this range plot. (see more about series types on Highcharts Docs)", new String[]{"arearange", "columnrange"},
				"arearange", false));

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

	@Override
	protected boolean isRequiringFeatureMore() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeY() {
		return false;
	}

}
