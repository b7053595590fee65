/*
 * Lists the aggregation names that window values can be summarized by, and tells which of them
 * apply to nominal or to numerical attributes.
 */
package com.elnoza.tools.aggregation.function;

import java.util.Arrays;
import java.util.List;

/**
 * The aggregations that windows of values can be summarized by, and the values each takes.
 */
public final class Aggregations {

	private static final List<String> AVAILABLE = Arrays.asList("Average", "Sum", "Minimum", "Maximum", "Variance", "StandardDeviation", "Count",
			"Mode");

	/**
	 * Only these two accept nominal values, while numerical values accept every name in AVAILABLE.
	 * An unknown name fails both checks.
	 */
	private static final List<String> NOMINAL = Arrays.asList("Count", "Mode");

	private Aggregations() {}

	/**
	 * @return the names of the aggregations
	 */
	public static List<String> getAvailableAggregations() {
		return AVAILABLE;
	}

	public static boolean aggregationSupportsNominalValues(String aggregation) {
		return NOMINAL.contains(aggregation);
	}

	public static boolean aggregationSupportsNumericalValues(String aggregation) {
		return AVAILABLE.contains(aggregation);
	}
}
