/*
 * Builds a webix toolbar whose nested controls are stored under "elements" in a single container.
 * Padding is passed through as a raw value. An elementsConfig object carrying label position,
 * width and height for all nested inputs is added only when at least one of those is set.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.operator.webapp.component.AbstractContainerComponentOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeStringCategory;

import java.util.ArrayList;
import java.util.List;

public class ToolbarOperator extends AbstractContainerComponentOperator {

	public static final String PARAMETER_PADDING = "padding";
	public static final String PARAMETER_LABEL_POSITION = "label_position";
	public static final String PARAMETER_ELEMENTS_WIDTH = "elements_width";
	public static final String PARAMETER_ELEMENTS_HEIGHT = "elements_height";

	public static final String WEBIX_ATTRIBUTE_ELEMENTS_CONFIG = "elementsConfig";
	public static final String WEBIX_ATTRIBUTE_LABEL_POSITION = "labelPosition";



	public ToolbarOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public WebAppComponentObject generateComponent() throws OperatorException {
		WebAppComponentObject component = super.generateComponent();

		// Padding is wrapped as a RawSettingValue and only written when not empty, so an unset
		// parameter adds no key.
		component.getComponentSettings().set("view", "toolbar").setIfNotEmpty("padding", new RawSettingValue(getParameterAsString(PARAMETER_PADDING)));

		// An unset width or height reads as 0 instead of calling getParameterAsInt. Because 0 is
		// also the lower bound of the range, an explicit 0 behaves the same as unset.
		int elementsWidth = getParameterAsString(PARAMETER_ELEMENTS_WIDTH) == null ? 0 : getParameterAsInt(PARAMETER_ELEMENTS_WIDTH);
		int elementsHeight = getParameterAsString(PARAMETER_ELEMENTS_HEIGHT) == null ? 0 : getParameterAsInt(PARAMETER_ELEMENTS_HEIGHT);
		String labelPosition = getParameterAsString(PARAMETER_LABEL_POSITION);

		// For example, width 200 with no height or label position still creates elementsConfig.
		// With all three unset, no elementsConfig key is written at all.
		if (elementsWidth > 0 || elementsHeight > 0 || labelPosition != null) {
			component.getComponentSettings().set(ToolbarOperator.WEBIX_ATTRIBUTE_ELEMENTS_CONFIG,
					new ComplexSettingValue().setIfNotEmpty(WEBIX_ATTRIBUTE_LABEL_POSITION, labelPosition).setIfNotEmpty("width", elementsWidth)
							.setIfNotEmpty("height", elementsHeight));
		}

		return component;
	}



	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		// Padding is an optional integer limited to the range -100 to 100.
		types.add(new ParameterTypeInt(PARAMETER_PADDING, "defines the space between the element borders and content " + "(applies the specified value to all sides and all sub-elements)", -100, 100, true));
		// Label position is optional and allows only "top" or "bottom".
		ParameterType padding = new ParameterTypeStringCategory(PARAMETER_LABEL_POSITION, "Align the labels of all nested inputs.",
				new String[]{"top", "bottom"});
		padding.setOptional(true);
		types.add(padding);
		types.add(new ParameterTypeInt(PARAMETER_ELEMENTS_WIDTH, "sets the width of all nested inputs." + " Note that this will override any values defined in the element itself.", 0, 1000, true));
		types.add(new ParameterTypeInt(PARAMETER_ELEMENTS_HEIGHT, "sets the height of all nested inputs." + " Note that this will override any values defined in the element itself.", 0, 1000, true));
		types.addAll(super.getParameterTypes());
		// All parameters, including those from the superclass, are shown outside expert mode.
		for (ParameterType typeI : types) {
			typeI.setExpert(false);
		}

		return types;
	}

	@Override
	protected String getContainerKey() {
		// Children are placed in the toolbar's "elements" list.
		return "elements";
	}

	@Override
	protected String getContainerSubprocessName() {
		return "Elements";
	}

	@Override
	protected String getChildKey() {
		return "elements";
	}

	@Override
	protected String getChildPortName() {
		return "element";
	}

	@Override
	protected boolean isSupportingMultipleContainers() {
		// The toolbar has one container, so all child controls share a single list.
		return false;
	}

}
