/*
 * Parameter type whose value is a list of options chosen from an OptionsProvider. The value is
 * encoded and decoded in the same format as enumeration parameters, through static helpers. A
 * fixed array of options is wrapped in a provider whose options never change.
 */
package com.elnoza.gui.parameter;

import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeSingle;

import java.util.Arrays;
import java.util.List;

/**
 * A parameter holding several options selected from those of a provider. The value lists the
 * selected options as an enumeration does.
 */
public class ParameterTypeMultipleSelection extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	/**
	 * Provides the options to select from
	 */
	protected transient OptionsProvider provider;

	public ParameterTypeMultipleSelection(String key, String description, String[] options) {
		// The array is wrapped as a fixed-size list view of the same array, returned on every
		// call, and the provider never notifies listeners.
		this(key, description, () -> Arrays.asList(options));
	}

	public ParameterTypeMultipleSelection(String key, String description, OptionsProvider provider) {
		super(key, description);
		this.provider = provider;
	}

	public OptionsProvider getProvider() {
		return provider;
	}

	/**
	 * @return the selected options of a value of this parameter
	 */
	public static List<String> transformString2List(String value) {
		// Uses the enumeration format, so a value written by transformList2String is read back as
		// the same list.
		return ParameterTypeEnumeration.transformString2List(value);
	}

	/**
	 * @return the value selecting the options
	 */
	public static String transformList2String(List<String> options) {
		// The counterpart of transformString2List.
		return ParameterTypeEnumeration.transformEnumeration2String(options);
	}
}
