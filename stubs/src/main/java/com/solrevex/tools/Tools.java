/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Formatting helpers.
 */
public class Tools {

	/** A number as text: whole numbers without fraction digits. */
	public static String formatNumber(double value) {
		return formatIntegerIfPossible(value);
	}

	public static String formatIntegerIfPossible(double value) {
		if (Double.isNaN(value)) {
			return "?";
		}
		if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		return Double.toString(value);
	}

	/** A date and time as yyyy-MM-dd HH:mm:ss in UTC. */
	public static String formatDateTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** The example set as a tab-separated table: a header row of all attribute names, then the rows. */
	public static String toTable(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		Iterator<Attribute> iterator = exampleSet.getAttributes().allAttributes();
		while (iterator.hasNext()) {
			attributes.add(iterator.next());
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < attributes.size(); i++) {
			builder.append(i == 0 ? "" : "\t").append(attributes.get(i).getName());
		}
		for (Example example : exampleSet) {
			builder.append('\n');
			for (int i = 0; i < attributes.size(); i++) {
				builder.append(i == 0 ? "" : "\t").append(example.getValueAsString(attributes.get(i)));
			}
		}
		return builder.toString();
	}

	private static final String[] TIME_ZONES = java.util.Arrays.stream(TimeZone.getAvailableIDs()).sorted().toArray(String[]::new);

	/** @return the ids of all time zones, sorted */
	public static String[] getAllTimeZones() {
		return TIME_ZONES.clone();
	}

	/** @return the time zone at the index of {@link #getAllTimeZones()} */
	public static TimeZone getTimeZone(int index) {
		return TimeZone.getTimeZone(TIME_ZONES[index]);
	}

	/** @return the index of the JVM's default time zone in {@link #getAllTimeZones()}, else of UTC */
	public static int getPreferredTimeZoneIndex() {
		int index = java.util.Arrays.asList(TIME_ZONES).indexOf(TimeZone.getDefault().getID());
		return index >= 0 ? index : java.util.Arrays.asList(TIME_ZONES).indexOf("UTC");
	}
}
