/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.util.Arrays;
import java.util.List;

/**
 * A parameter holding a fixed number of values of given types, joined by dots (a dot or backslash
 * inside a value is escaped by a backslash).
 */
public class ParameterTypeTupel extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public static final char SEPARATOR = '.';

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = types;
	}

	public ParameterType[] getParameterTypes() {
		return types;
	}

	/** @return the values; a single value gives a pair with an empty second value */
	public static String[] transformString2Tupel(String value) {
		List<String> values = ParameterTypeEnumeration.split(value, SEPARATOR);
		while (values.size() < 2) {
			values.add("");
		}
		return values.toArray(new String[0]);
	}

	public static String transformTupel2String(String... values) {
		return ParameterTypeEnumeration.join(Arrays.asList(values), SEPARATOR);
	}
}
