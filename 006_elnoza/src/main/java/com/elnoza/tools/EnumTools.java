/*
 * Turns enum constants into lower-case parameter names.
 */
package com.elnoza.tools;

import java.util.Locale;

/**
 * Tools for offering enumerations as parameter categories.
 */
public class EnumTools {

	/**
	 * @return the names of the constants, in their order, in lower case; {@code valueOf} of the
	 *         upper-cased name gives the constant back
	 */
	public static String[] transformEnumNamesToParameterList(Enum<?>[] values) {
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// A fixed locale keeps lower-casing the same on every system; under a Turkish default,
			// for example, "I" would become a dotless i.
			names[i] = values[i].name().toLowerCase(Locale.ENGLISH);
		}
		return names;
	}
}
