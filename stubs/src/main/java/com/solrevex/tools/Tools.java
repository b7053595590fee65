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
	/**
	 * @return whole numbers without fraction digits, others with at most that many fraction
	 *         digits; with grouping characters where asked
	 */
	public static String formatIntegerIfPossible(double value, int numberOfDigits, boolean groupingCharacters) {
		if (Double.isNaN(value)) {
			return "?";
		}
		java.text.DecimalFormat format = new java.text.DecimalFormat("0", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
		format.setMaximumFractionDigits(value == Math.rint(value) ? 0 : numberOfDigits);
		format.setGroupingUsed(groupingCharacters);
		if (groupingCharacters) {
			format.setGroupingSize(3);
		}
		return format.format(value);
	}

	/** A date and time in the given pattern, in UTC. */
	public static String formatDateTime(Date date, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static final java.util.List<ResourceSource> RESOURCE_SOURCES = new java.util.ArrayList<>();

	/** Adds a class loader to read the host's resources (texts, icons) from. */
	public static void addResourceSource(ResourceSource source) {
		RESOURCE_SOURCES.add(source);
	}

	// for the in-database extension: resources, HTML

	/**
	 * @return the resource of the class path at the path (relative to its root)
	 * @throws java.io.IOException
	 *             where there is none
	 */
	public static java.io.InputStream getResourceInputStream(String path) throws java.io.IOException,
			com.solrevex.repository.RepositoryException {
		String absolute = path.startsWith("/") ? path : "/" + path;
		java.io.InputStream in = Tools.class.getResourceAsStream(absolute);
		if (in == null) {
			throw new java.io.IOException("Missing resource: " + absolute);
		}
		return in;
	}

	/** @return the text with &amp;, &lt;, &gt; and &quot; written as HTML entities */
	public static String escapeHTML(String text) {
		return text == null ? null
				: text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
