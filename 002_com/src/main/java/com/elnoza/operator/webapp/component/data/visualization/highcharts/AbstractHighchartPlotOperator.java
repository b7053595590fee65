/*
 * Builds one Highcharts data series as a ChartPlotObject from the operator's parameters and
 * delivers it on the series port. doWork calls generateSeries, which subclasses extend, and then
 * merges in settings from an optional options port. getParameterTypes adds the common parameters
 * and, guided by the isSupporting hooks that each chart type answers, the attribute-mapping ones.
 * generateSeries consults the same hooks, so a hook's answer decides both whether a parameter is
 * offered and whether its value is written. All attribute parameters share the metadata provider
 * of the web app object parameter.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.parameter.WebAppObjectMetaDataProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.util.List;

/**
 * This abstract Operator is used to generates data series to be plotted in the highcharts framework
 * 
 */
public abstract class AbstractHighchartPlotOperator extends Operator {

	public static final String PARAMETER_DATA_OBJECT_NAME = "webapp_object_name";
	public static final String PARAMETER_NAME = "name";

	public static final String PARAMETER_VALUE_Y = "y_attribute";
	public static final String PARAMETER_VALUE_X = "x_attribute";
	public static final String PARAMETER_COLOR = "color";

	public static final String PARAMETER_ATTRIBUTE_NAME = "name_attribute";
	public static final String PARAMETER_ATTRIBUTE_COLOR = "color_attribute";
	public static final String PARAMETER_ATTRIBUTE_Z = "z_attribute";
	public static final String PARAMETER_ATTRIBUTE_VALUE = "value_attribute";
	public static final String PARAMETER_SHOW_LEGEND = "show_in_legend";
	public static final String PARAMETER_DASH_STYLE = "dash_style";
	public static final String PARAMETER_OPTIONS_PORT_OVERWRITE = "options_overwrite_output";
	public static final String PORT_OPTIONS = "options";

	/**
	 * Filled in as a side effect of getParameterTypes, so it is null until the parameter types
	 * have been built; every attribute parameter added there is handed this same provider.
	 */
	protected WebAppObjectMetaDataProvider metaDataProvider;
	/**
	 * Optional input: the precondition registered in the constructor reports isMandatory false, so
	 * the operator can run with this port unconnected.
	 */
	private InputPort optionsPort = getInputPorts().createPort(PORT_OPTIONS);
	protected final OutputPort seriesOutputPort = getOutputPorts().createPort("series");

	public AbstractHighchartPlotOperator(OperatorDescription description) {
		super(description);
		// Declares that the series port produces a ChartPlotObject, so downstream metadata knows
		// the type before execution.
		getTransformer().addGenerationRule(seriesOutputPort, ChartPlotObject.class);
		optionsPort.addPrecondition(new SimplePrecondition(optionsPort, new MetaData(WebAppComponentObject.class)) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		});
	}

	/**
	 * Final, so subclasses change the output only through generateSeries; the series is built
	 * first and the options port is read afterwards, so port settings are merged into the
	 * parameter-derived ones.
	 */
	@Override
	public final void doWork() throws OperatorException {
		ChartPlotObject seriesObject = generateSeries();
		// Null when nothing is connected, which skips the merge and delivers the series unchanged.
		WebAppComponentObject optionsFromInput = optionsPort.getDataOrNull(WebAppComponentObject.class);
		if (optionsFromInput != null) {
			ComplexSettingValue other = optionsFromInput.getComponentSettings();
			// if enabled the settings of options port will replace the seriesSettings
			seriesObject.getComponentSettings().extend(other, getParameterAsBoolean(PARAMETER_OPTIONS_PORT_OVERWRITE));
		}
		seriesOutputPort.deliver(seriesObject);
	}

	/**
	 * Writes the top-level series settings, then a nested mapping object that names which object
	 * attribute feeds each point field. A mapping key is written only when its hook returns true
	 * and the user set the parameter; for example, a subclass whose isSupportingAttributeX returns
	 * false never gets an "x" key, even if x_attribute holds a value. At the top level, the fixed
	 * colour is written whenever its parameter is set, and the dash style whenever its hook allows
	 * it.
	 */
	protected ChartPlotObject generateSeries() throws UserError {
		ChartPlotObject series = new ChartPlotObject();
		series.getComponentSettings().set("name", getParameterAsString(PARAMETER_NAME))
				.set("owc_webapp_object_name", getParameterAsString(PARAMETER_DATA_OBJECT_NAME))
				.setIf(isParameterSet(PARAMETER_COLOR), "color", getParameterAsString(PARAMETER_COLOR))
				.setIf(isSupportingDashStyle(), "dashStyle", getParameterAsString(PARAMETER_DASH_STYLE))
				.set("showInLegend", getParameterAsBoolean(PARAMETER_SHOW_LEGEND));

		// The colour attribute also requires that its parameter type does not report itself
		// hidden, so a value kept for a parameter currently hidden by a dependency condition, such
		// as the auto-colour rules in subclasses, stays out of the mapping.
		series.getComponentSettings().set("mapping", new ComplexSettingValue()
				.setIf(isSupportingAttributeY() && isParameterSet(PARAMETER_VALUE_Y), "y", getParameterAsString(PARAMETER_VALUE_Y))
				.setIf(isSupportingAttributeValue() && isParameterSet(PARAMETER_ATTRIBUTE_VALUE), "value", getParameterAsString(PARAMETER_ATTRIBUTE_VALUE))
				.setIf(isSupportingAttributeX() && isParameterSet(PARAMETER_VALUE_X), "x", getParameterAsString(PARAMETER_VALUE_X))
				.setIf(isSupportingAttributeZ() && isParameterSet(PARAMETER_ATTRIBUTE_Z), "z", getParameterAsString(PARAMETER_ATTRIBUTE_Z))
				.setIf(isSupportingAttributeName() && isParameterSet(PARAMETER_ATTRIBUTE_NAME), "name", getParameterAsString(PARAMETER_ATTRIBUTE_NAME))
				.setIf(isSupportingAttributeColor() && isParameterSet(PARAMETER_ATTRIBUTE_COLOR) && !getParameterType(PARAMETER_ATTRIBUTE_COLOR).isHidden(),
						"color", getParameterAsString(PARAMETER_ATTRIBUTE_COLOR)));

		return series;
	}

	/**
	 * Appends to the superclass list in a fixed order: overwrite flag, legend flag, series name,
	 * data object, each attribute parameter whose hook allows it, then fixed colour and dash
	 * style. Subclasses call this first and then look up parameters by key, so they can only find
	 * the ones whose hook returned true.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// add port overwrite option
		ParameterTypeBoolean optionsParam = new ParameterTypeBoolean(PARAMETER_OPTIONS_PORT_OVERWRITE,
				"Enabling this parameter, will allow the options coming from the options port to overwrite settings of the operator.", false, true);
		// Ties the overwrite flag to the options port being connected, since the flag is read only
		// when port data is present.
		optionsParam.registerDependencyCondition(
				new PortConnectedCondition(getParameterHandler(), () -> optionsPort, true, true));
		types.add(optionsParam);
		types.add(new ParameterTypeBoolean(PARAMETER_SHOW_LEGEND, "uncheck to hide the series from the legend.", true, false));
		ParameterTypeString nameParam = new ParameterTypeString(PARAMETER_NAME, "The name of the series as shown in the legend, tooltip etc.", true, false);
		// Makes the series name parameter depend on the show_in_legend checkbox.
		nameParam.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_SHOW_LEGEND, false, true));
		types.add(nameParam);
		ParameterTypeWebAppObject parameterDataObject = new ParameterTypeWebAppObject(PARAMETER_DATA_OBJECT_NAME,
				"Name of the data object to be used. The specified data object needs to be created previously using the Publish as Web App Object operator.", this,
				false);
		types.add(parameterDataObject);
		// Captured here so that the attribute parameters below are all handed the same provider.
		metaDataProvider = parameterDataObject.getMetaDataProvider();

		if (isSupportingAttributeValue()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_ATTRIBUTE_VALUE, "Object's attribute which will be used as the value.", metaDataProvider,
					true));
		}
		if (isSupportingAttributeX()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_VALUE_X,
					"Object's attribute which will be used as x (The x value of the point. For datetime axes, the X value is the timestamp in milliseconds since 1970.).",
					metaDataProvider, true));
		}
		if (isSupportingAttributeY()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_VALUE_Y, "Object's attribute which will be used as the y value of the point.",
					metaDataProvider, true));
		}
		if (isSupportingAttributeZ()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_ATTRIBUTE_Z,
					"Object's attribute which will be used as z (Ex: as radius for bubble charts).", metaDataProvider, true));
		}
		if (isSupportingAttributeName()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_ATTRIBUTE_NAME,
					"Object's attribute which will be used as the name of the point as shown in the legend, tooltip, dataLabels etc.", metaDataProvider, true));
		}

		if (isSupportingAttributeColor()) {
			types.add(new ParameterTypeWebAppObjectAttribute(PARAMETER_ATTRIBUTE_COLOR,
					"Object's attribute which will be used as points color." + "(A valid color to be parsed and handled by Highcharts. "
							+ "Highcharts internally supports hex colors like #ffffff, rgb colors like rgb(255,255,255) and rgba colors like rgba(255,255,255,1))",
					metaDataProvider, true));
		}
		if (isSupportingColor()) {
			types.add(new ParameterTypeString(PARAMETER_COLOR, "The main color of the series." + "(the value must be a HEX representation of the color like: #FF0000)"));
		}
		if (isSupportingDashStyle()) {
			types.add(new ParameterTypeStringCategory(PARAMETER_DASH_STYLE,
					"The dash style to use for the graph, or for some series types the outline of each shape.",
					new String[] { "Solid", "ShortDash", "ShortDot", "ShortDashDot", "ShortDashDotDot", "Dot", "Dash", "LongDash", "DashDot", "LongDashDot",
							"LongDashDotDo" },
					"Solid", false));

		}
		return types;
	}

	/**
	 * Walks up the parent chain and returns the nearest enclosing HighchartOperator, or null when
	 * there is none.
	 */
	protected HighchartOperator getChart() {
		Operator parent = getParent();
		while (parent != null) {
			if (parent instanceof HighchartOperator) {
				return (HighchartOperator) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Each hook tells, for one chart type, whether a setting applies; the answer gates both the
	 * offered parameter and the written setting. Every subclass must answer the abstract hooks;
	 * the others default to y supported and to z and value not supported.
	 */
	protected abstract boolean isSupportingColor();

	protected abstract boolean isSupportingDashStyle();

	protected abstract boolean isSupportingAttributeX();

	protected boolean isSupportingAttributeY() {
		return true;
	}

	protected boolean isSupportingAttributeZ() {
		return false;
	}

	protected boolean isSupportingAttributeValue() {
		return false;
	}

	protected abstract boolean isSupportingAttributeName();

	protected abstract boolean isSupportingAttributeColor();

	protected boolean isRequiringFeatureMore() {
		return false;
	}

	/**
	 * Hook that receives a chart-level settings object for the series type to adjust; the default
	 * changes nothing.
	 */
	protected void overrideChartSettings(ComplexSettingValue chartSettings) {

	}

}
