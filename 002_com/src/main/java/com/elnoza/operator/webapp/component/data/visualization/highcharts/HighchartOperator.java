/*
 * Builds the settings for a chart component from the series produced by an inner subprocess.
 * generateComponent starts from the default component, uses extractPlots to gather the settings of
 * every plot object reaching the inner sinks, and moves that list under a nested "settings" object
 * together with title, subtitle, credits and chart modules. Inner AbstractHighchartPlotOperator
 * instances can then edit the chart settings. Options from the optional options port are merged in
 * afterwards. A "more" flag is added last if any inner plot operator asks for it.
 */
package com.elnoza.operator.webapp.component.data.visualization.highcharts;

import com.elnoza.objects.webapp.ChartPlotObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.StringSettingValue;
import com.elnoza.operator.webapp.component.AbstractComplexComponentOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.solrevex.SolreVex;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.PortConnectedCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class HighchartOperator extends AbstractComplexComponentOperator {

	public static final String PARAMETER_REQUIRED_MODULES = "required_chart_modules";
	public static final String PARAMETER_CHART_TITLE = "chart_title";
	public static final String PARAMETER_CHART_SUBTITLE = "chart_subtitle";
	public static final String PARAMETER_OPTIONS_PORT_OVERWRITE = "options_overwrite_output";

	public static final String PORT_OPTIONS = "options";

	/**
	 * Created during field initialisation, so the port already exists when the constructor body
	 * attaches its precondition to it.
	 */
	private final InputPort optionsPort = getInputPorts().createPort(PORT_OPTIONS);

	public HighchartOperator(OperatorDescription description) {
		super(description);

		// The precondition expects WebAppComponentObject metadata but is not mandatory, so the
		// operator still runs when nothing is connected to the options port.
		optionsPort.addPrecondition(new SimplePrecondition(optionsPort, new MetaData(WebAppComponentObject.class)) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		});
	}

	@Override
	public WebAppComponentObject generateComponent() throws OperatorException {
		WebAppComponentObject componentObject = ComponentOperator.defaultGenerateComponent(this);
		ComplexSettingValue settings = new ComplexSettingValue();
		ListSettingValue plots = extractPlots();

		// The plot list is first stored on the top-level component settings under the child key
		// "series"; the lines below take it back out of there.
		componentObject.getComponentSettings().set(getChildKey(), plots);

		ComplexSettingValue chartComponent = componentObject.getComponentSettings();

		chartComponent.set("view", "highchart");
		// The enumeration parameter is split into an array; when it is empty, no "modules" key is
		// written at all. For example, the default ["exporting"] gives a one-element list.
		String[] modules = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_REQUIRED_MODULES));
		if (modules.length > 0) {
			List<StringSettingValue> names = Arrays.stream(modules).map(StringSettingValue::new).collect(Collectors.toList());
			chartComponent.set("modules", new ListSettingValue().addAll(names));
		}

		// This reads the list stored above under the same key and removes it from the top level,
		// so the series appear only inside the nested settings object.
		ListSettingValue series = (ListSettingValue) chartComponent.get("series");
		chartComponent.unset("series");

		settings.set("series", series);

		// An unset title or subtitle is written as the boolean false rather than left out; a set
		// value is wrapped by toSimpleText.
		if (isParameterSet(PARAMETER_CHART_TITLE)) {
			settings.set("title", toSimpleText(getParameterAsString(PARAMETER_CHART_TITLE)));
		} else {
			settings.set("title", false);
		}

		if (isParameterSet(PARAMETER_CHART_SUBTITLE)) {
			settings.set("subtitle", toSimpleText(getParameterAsString(PARAMETER_CHART_SUBTITLE)));
		} else {
			settings.set("subtitle", false);
		}

		// by default highcharts load plain logo on the bottom right side.
		settings.set("credits", new ComplexSettingValue().set("enabled", false));

		// Inner plot operators edit the settings before the options port is merged, so port
		// options are applied on top of their changes.
		addInnerSeriesChanges(settings);
		// this is the part we will handle overwriting logic (based on @PARAMETER_OPTIONS_PORT_OVERWRITE)
		WebAppComponentObject optionsFromInput = optionsPort.getDataOrNull(WebAppComponentObject.class);
		if (optionsFromInput != null) {
			ComplexSettingValue other = optionsFromInput.getComponentSettings();
			// The overwrite parameter decides whether options from the port may replace settings
			// this operator has already written.
			settings.extend(other, getParameterAsBoolean(PARAMETER_OPTIONS_PORT_OVERWRITE));
		}
		// The nested settings are attached only after every change above, so this call must stay
		// after the merge.
		chartComponent.set("settings", settings);

		// The feature flag is written on the outer component settings, not inside the nested
		// "settings" object.
		addFeaturesRequirements(chartComponent);
		return componentObject;
	}

	public ListSettingValue extractPlots() throws UserError {
		// Only the sinks of the first subprocess are read; plots are added in port order.
		List<InputPort> allSubPorts = getSubprocess(0).getInnerSinks().getAllPorts();
		ListSettingValue plots = new ListSettingValue();

		for (InputPort port : allSubPorts) {
			// Unconnected ports and ports that deliver no data are skipped without error.
			if (!port.isConnected())
				continue;
			IOObject object = port.getDataOrNull(IOObject.class);
			if (object != null) {
				// Collections are flattened recursively, and each element goes through the same
				// type check as a single object.
				if (object instanceof IOObjectCollection) {
					IOObjectCollection<?> collection = (IOObjectCollection<?>) object;
					for (IOObject singleObject : collection.getObjectsRecursive()) {
						// If an element fails the type check, a UserError with code 156 is raised.
						// It names the element's class, the port and the expected plot class.
						if (!(singleObject instanceof ChartPlotObject) && !singleObject.getClass().isAssignableFrom(WebAppComponentObject.class)) {
							throw new UserError(this, 156, new Object[]{RendererService.getName(singleObject.getClass()),
									port.getName(), RendererService.getName(ChartPlotObject.class)});
						}
						plots.add(((WebAppComponentObject) singleObject).getComponentSettings());
					}
					continue;
				}
				if (!(object instanceof ChartPlotObject) && !object.getClass().isAssignableFrom(WebAppComponentObject.class)) {
					throw new UserError(this, 156, new Object[]{RendererService.getName(object.getClass()),
							port.getName(), RendererService.getName(ChartPlotObject.class)});
				}
				ComplexSettingValue plot = ((WebAppComponentObject) object).getComponentSettings();
				plots.add(plot);
			}
		}
		return plots;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// This operator's own parameters are listed first and the inherited ones are appended at
		// the end.
		List<ParameterType> types = new ArrayList<>();

		final ParameterTypeBoolean optionsParam = new ParameterTypeBoolean(PARAMETER_OPTIONS_PORT_OVERWRITE,
				"Enabling this parameter, will allow the options coming from the options port to overwrite settings of the operator.", false, true);
		// Ties the overwrite parameter to whether the options port is connected.
		optionsParam.registerDependencyCondition(new PortConnectedCondition(getParameterHandler(), () -> optionsPort, true, true));

		types.add(optionsParam);
		types.add(new ParameterTypeString(PARAMETER_CHART_TITLE, "The chart's main title.", true, false));
		types.add(new ParameterTypeString(PARAMETER_CHART_SUBTITLE, "This can be used to display a subtitle below the main title", true, true));

		ParameterTypeEnumeration modules = new ParameterTypeEnumeration(PARAMETER_REQUIRED_MODULES, "required modules by highcharts",
				new ParameterTypeString("value", ""), true);
		// load the exporting module by default from version 8.0.0 on
		if (SolreVex.getVersion().isAtLeast(8, 0, 0)) {
			// On platform versions before 8.0.0 the modules parameter gets no default value.
			ArrayList<String> defaultModules = new ArrayList<>(1);
			defaultModules.add("exporting");
			modules.setDefaultValue(ParameterTypeEnumeration.transformEnumeration2String(defaultModules));
		}
		types.add(modules);
		types.addAll(super.getParameterTypes());
		return types;
	}

	@Override
	protected String getContainerKey() {
		return null;
	}

	@Override
	protected String getContainerSubprocessName() {
		return "Chart Series";
	}

	/**
	 * The same key is used by generateComponent to store and then read back the plot list.
	 */
	@Override
	protected String getChildKey() {
		return "series";
	}

	@Override
	protected String getChildPortName() {
		return "Series";
	}

	@Override
	protected MetaData getChildPortDesiredMetaData() {
		return new MetaData(ChartPlotObject.class);
	}

	@Override
	protected int getMinNumberOfChildren() {
		return 1;
	}

	@Override
	protected boolean isSupportingMultipleContainers() {
		return false;
	}

	/**
	 * Null or empty text gives an empty object instead of false. For example, "Sales" becomes an
	 * object with text "Sales".
	 */
	private ComplexSettingValue toSimpleText(String value) {
		if (value == null || value.isEmpty()) {
			return new ComplexSettingValue();
		}
		return new ComplexSettingValue().set("text", value);
	}

	private void addFeaturesRequirements(ComplexSettingValue settings) {
		// Stops at the first inner plot operator that requires the feature, because a single one
		// is enough to set the flag.
		for (Operator operator : getAllInnerOperators()) {
			if (operator instanceof AbstractHighchartPlotOperator && ((AbstractHighchartPlotOperator) operator).isRequiringFeatureMore()) {
				settings.set("more", true);
				break;
			}
		}
	}

	private void addInnerSeriesChanges(ComplexSettingValue chartSettings) {
		// Every inner plot operator gets the same settings object, in the order
		// getAllInnerOperators returns them, so later ones can overwrite keys set by earlier ones.
		for (Operator operator : getAllInnerOperators()) {
			if (operator instanceof AbstractHighchartPlotOperator) {
				((AbstractHighchartPlotOperator) operator).overrideChartSettings(chartSettings);
			}
		}
	}

}
