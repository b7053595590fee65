package com.elnoza.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class DateTools {

	// Name of the parameter 'timezone'
	private static final String PARAMETER_TIMEZONE = "timezone";

	public static DateTimeFormatter DEFAULT_DATE_FOMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private static String[] zoneIDs = getZoneIDs();
	/**
	 * Must stay below zoneIDs. Static fields initialize in textual order, and the index lookup
	 * reads zoneIDs.
	 */
	private static int defaultTimeZone = getDefaultZoneIndex();

	private static String[] getZoneIDs() {
		String[] zoneArray = ZoneId.getAvailableZoneIds().toArray(new String[0]);
		// Sorting keeps the category order stable and is required for the binarySearch in
		// getDefaultZoneIndex.
		Arrays.sort(zoneArray);
		return zoneArray;
	}

	/**
	 * Returns a new {@link ParameterType} for selecting a {@link ZoneId}.
	 *
	 * @return the new {@link ParameterType}
	 */
	public static ParameterType getZoneParameter() {
		return new ParameterTypeCategory(PARAMETER_TIMEZONE,
				"The timezone in which to operate. Important for leap hours and week computation.", zoneIDs, defaultTimeZone, false);
	}

	/**
	 * Evaluates the timezone parameter and returns the {@link ZoneId}
	 * @param operator the operator instance
	 * @return the selected {@link ZoneId}
	 * @throws UserError if the selected zone id cannot be resolved
	 */
	public static ZoneId evaluateZoneParameter(Operator operator) throws UserError {
		String zoneIDName = operator.getParameterAsString(PARAMETER_TIMEZONE);
		try {
			return ZoneId.of(zoneIDName);
		} catch (Exception e) {
			// Any failure to resolve the chosen id, such as a malformed or unknown name, is turned
			// into a UserError carrying that id.
			throw new UserError(operator, e, "unkown_zoneid", zoneIDName);
		}

	}
	private static int getDefaultZoneIndex() {
		// Position of the system zone in the sorted list, used as the parameter's default choice.
		return Arrays.binarySearch(zoneIDs, ZoneId.systemDefault().toString());
	}

}
