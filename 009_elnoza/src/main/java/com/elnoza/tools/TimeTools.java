/*
 * Builds a two-part parameter of an amount and a time unit, and turns its value back into a
 * java.time amount. The unit is a category over UNITS. The parsing reads the tuple that the
 * parameter type wrote, so the names in UNITS and in the switch must stay the same.
 */
package com.elnoza.tools;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.TemporalAmount;

/**
 * Parameters holding an amount of time: a number and a unit.
 */
public final class TimeTools {

	/**
	 * The order matters: categories are chosen by index, and DEFAULT_UNIT points at "days".
	 */
	public static final String[] UNITS = { "milliseconds", "seconds", "minutes", "hours", "days", "weeks", "months", "years" };

	private static final int DEFAULT_UNIT = 4;

	private TimeTools() {}

	/**
	 * @return a parameter of a number of a time unit, days by default
	 */
	public static ParameterType getDurationParameterTypeTupel(String key, String description, int defaultAmount, boolean expert, int min, int max) {
		ParameterTypeTupel type = new ParameterTypeTupel(key, description, new ParameterTypeInt("amount", "The number of units.", min, max, defaultAmount),
				new ParameterTypeCategory("unit", "The unit of time.", UNITS, DEFAULT_UNIT));
		// The default is stored as one tuple string; for example, a defaultAmount of 7 becomes the
		// pair "7" and "days".
		type.setDefaultValue(ParameterTypeTupel.transformTupel2String(String.valueOf(defaultAmount), UNITS[DEFAULT_UNIT]));
		type.setExpert(expert);
		return type;
	}

	/**
	 * @return a parameter of a number of a time unit without default
	 */
	public static ParameterType getDurationParameterTypeTupel(String key, String description, boolean optional, boolean expert, int min, int max) {
		// The amount gets no default value here; the last argument marks it optional instead.
		ParameterTypeTupel type = new ParameterTypeTupel(key, description, new ParameterTypeInt("amount", "The number of units.", min, max, optional),
				new ParameterTypeCategory("unit", "The unit of time.", UNITS, DEFAULT_UNIT));
		type.setOptional(optional);
		type.setExpert(expert);
		return type;
	}

	/**
	 * @return the amount of time the parameter holds: a duration for units up to hours, a period
	 *         of calendar days, weeks, months or years else
	 * @throws UndefinedParameterError
	 *             if the parameter or its amount is not set
	 */
	public static TemporalAmount getParameterAsTemporalAmount(String key, Operator operator) throws UndefinedParameterError {
		String value = operator.getParameter(key);
		// An unset parameter becomes an empty tuple, so it fails the same check as an empty
		// amount.
		String[] tupel = value == null ? new String[0] : ParameterTypeTupel.transformString2Tupel(value);
		if (tupel.length == 0 || tupel[0] == null || tupel[0].trim().isEmpty()) {
			throw new UndefinedParameterError(key, operator);
		}
		// Only the amount is trimmed. A text that is not a whole number throws
		// NumberFormatException from here, not UndefinedParameterError.
		long amount = Long.parseLong(tupel[0].trim());
		String unit = tupel.length > 1 && tupel[1] != null && !tupel[1].isEmpty() ? tupel[1] : UNITS[DEFAULT_UNIT];
		// Fixed-length units give a Duration; calendar units give a Period, whose length depends
		// on the date it is added to. For example, "3" and "hours" give Duration.ofHours(3), and
		// "2" and "weeks" give Period.ofWeeks(2), that is 14 days.
		switch (unit) {
			case "milliseconds":
				return Duration.ofMillis(amount);
			case "seconds":
				return Duration.ofSeconds(amount);
			case "minutes":
				return Duration.ofMinutes(amount);
			case "hours":
				return Duration.ofHours(amount);
			case "weeks":
				return Period.ofWeeks((int) amount);
			case "months":
				return Period.ofMonths((int) amount);
			case "years":
				return Period.ofYears((int) amount);
			// Both "days" and any unit name not listed above end here.
			default:
				return Period.ofDays((int) amount);
		}
	}
}
