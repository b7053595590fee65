/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter holding a list of values of one type, joined by commas (a comma or backslash inside
 * a value is escaped by a backslash).
 */
public class ParameterTypeEnumeration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public static final char SEPARATOR = ',';

	private final ParameterType valueType;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description);
		this.valueType = valueType;
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, boolean expert) {
		this(key, description, valueType);
		setExpert(expert);
	}

	public ParameterType getValueType() {
		return valueType;
	}

	public static String[] transformString2Enumeration(String value) {
		return split(value, SEPARATOR).toArray(new String[0]);
	}

	public static List<String> transformString2List(String value) {
		return split(value, SEPARATOR);
	}

	public static String transformEnumeration2String(List<String> values) {
		return join(values, SEPARATOR);
	}

	/** Splits at unescaped separators and removes one level of escapes. */
	static List<String> split(String value, char separator) {
		List<String> result = new ArrayList<>();
		if (value == null || value.isEmpty()) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				current.append(value.charAt(++i));
			} else if (c == separator) {
				result.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		result.add(current.toString());
		return result;
	}

	/** Joins the values, escaping separators and backslashes in them. */
	static String join(List<String> values, char separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				builder.append(separator);
			}
			String text = values.get(i) == null ? "" : values.get(i);
			for (char c : text.toCharArray()) {
				if (c == '\\' || c == separator) {
					builder.append('\\');
				}
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
