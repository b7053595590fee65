/*
 * Bubble series that is drawn either on x/y axes or packed without axes. generateSeries adds the
 * type, per-point colouring, size bounds and, when a name attribute is mapped, point labels.
 * getParameterTypes adds the matching parameters and uses the packed flag to switch which mapping
 * parameters are offered. Its lookups by key depend on the hooks at the end returning true for x,
 * z, value, name and colour, which makes the superclass add those parameters.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.parameters.ParameterTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.List;

public class BubbleHighchartPlotOperator extends AbstractHighchartPlotOperator {

	public static final String PARAMETER_AUTO_COLOR = "auto_color";
	public static final String PARAMETER_PACKED = "packed";
	private static final String PARAMETER_MIN_SIZE = "bubble_min_size";
	private static final String PARAMETER_MAX_SIZE = "bubble_max_size";

	public BubbleHighchartPlotOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = super.generateSeries();
		// packed true gives "packedbubble", otherwise "bubble". The size bounds pass through as
		// raw strings, so values like "50%" or "120" reach the chart unchanged.
		series.getComponentSettings().set("type", getParameterAsBoolean(PARAMETER_PACKED) ? "packedbubble" : "bubble")
				.set("colorByPoint", getParameterAsBoolean(PARAMETER_AUTO_COLOR)).set("minSize", getParameterAsString(PARAMETER_MIN_SIZE))
				.set("maxSize", getParameterAsString(PARAMETER_MAX_SIZE));
		// The labels show each point's name, so they are added only when a name attribute is
		// mapped; the style keeps the text black, without outline and in normal weight.
		if (isParameterSet(PARAMETER_ATTRIBUTE_NAME)) {
			series.getComponentSettings()
					.set("dataLabels",
							new ComplexSettingValue().set("enabled", true).set("format", "{point.name}")
									.set("style", new ComplexSettingValue().set("color", "black").set("textOutline", "none").set("fontWeight", "normal")));
		}
		return series;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		/* BubbleChart series specific parameters */
		types.add(new ParameterTypeBoolean(PARAMETER_PACKED, "If checked, there will be no axis instead all the bubbles will be packed in the middle.", true));

		types.add(new ParameterTypeBoolean(PARAMETER_AUTO_COLOR, "Tell the chart to automatically color each bubble.", true));

		// The defaults of 50% and 150% size bubbles relative to the plot rather than in pixels.
		types.add(new ParameterTypeString(PARAMETER_MIN_SIZE,
				"Minimum bubble size. Bubbles will automatically size between the bubble min size and bubble max size to reflect the value of each bubble. "
						+ "Can be either pixels (when no unit is given), or a percentage of the smallest one of the plot width and height when appending a '%'.",
				"50%", true));

		types.add(new ParameterTypeString(PARAMETER_MAX_SIZE,
				"Maximum bubble size. Bubbles will automatically size between the bubble min size and bubble max size to reflect the value of each bubble. "
						+ "Can be either pixels (when no unit is given), or a percentage of the smallest one of the plot width and height when appending a '%'.",
				"150%", true));

		// x, y and z are offered only while packed is off, since a packed layout has no axes. The
		// value attribute below uses the opposite condition and is offered only while packed is
		// on.
		BooleanParameterCondition packedCondition = new BooleanParameterCondition(getParameterHandler(), PARAMETER_PACKED, true, false);
		ParameterTools.getParameterByKey(types, PARAMETER_VALUE_X).registerDependencyCondition(packedCondition);
		ParameterTools.getParameterByKey(types, PARAMETER_ATTRIBUTE_Z).registerDependencyCondition(packedCondition);

		ParameterTools.getParameterByKey(types, PARAMETER_VALUE_Y).registerDependencyCondition(packedCondition);
		BooleanParameterCondition bubbleCondition = new BooleanParameterCondition(getParameterHandler(), PARAMETER_PACKED, true, true);
		ParameterTools.getParameterByKey(types, PARAMETER_ATTRIBUTE_VALUE).registerDependencyCondition(bubbleCondition);

		// The colour attribute is offered only while auto colour is off, so per-point colours come
		// either from auto colouring or from an attribute.
		ParameterTools.getParameterByKey(types, PARAMETER_ATTRIBUTE_COLOR)
				.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_COLOR, true, false));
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
		return true;
	}

	@Override
	protected boolean isSupportingAttributeZ() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeValue() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeName() {
		return true;
	}

	@Override
	protected boolean isSupportingAttributeColor() {
		return true;
	}

	@Override
	protected boolean isRequiringFeatureMore() {
		return true;
	}
}
