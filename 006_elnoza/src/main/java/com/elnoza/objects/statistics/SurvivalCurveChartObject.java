/*
 * Holds a survival curve table and the names of its columns for time, value, censoring flag and
 * confidence bounds, along with the chart's title and axis names. The constructor only stores
 * these. The text form reads the named columns row by row, adding the bound columns only when the
 * confidence band is shown.
 */
package com.elnoza.objects.statistics;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;

/**
 * A survival curve to be drawn as a step chart: the curve table and which of its attributes hold
 * the time, the value, the censoring flag and the bounds of the confidence band.
 */
public class SurvivalCurveChartObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Column lookups in toString go by name, so these names must match attributes of this table
	 * for values to appear.
	 */
	private final ExampleSet curveTable;
	private final String title;
	private final String valueAttributeName;
	private final String timeAttributeName;
	private final String isCensoredAttributeName;
	private final String lowerConfidenceAttributeName;
	private final String upperConfidenceAttributeName;
	/**
	 * Decides whether the lower and upper bound columns are shown.
	 */
	private final boolean showConfidenceBand;
	private final String domainAxisName;
	private final String rangeAxisName;

	public SurvivalCurveChartObject(ExampleSet curveTable, String title, String valueAttributeName, String timeAttributeName,
			String isCensoredAttributeName, String lowerConfidenceAttributeName, String upperConfidenceAttributeName,
			boolean showConfidenceBand, String domainAxisName, String rangeAxisName) {
		this.curveTable = curveTable;
		this.title = title;
		this.valueAttributeName = valueAttributeName;
		this.timeAttributeName = timeAttributeName;
		this.isCensoredAttributeName = isCensoredAttributeName;
		this.lowerConfidenceAttributeName = lowerConfidenceAttributeName;
		this.upperConfidenceAttributeName = upperConfidenceAttributeName;
		this.showConfidenceBand = showConfidenceBand;
		this.domainAxisName = domainAxisName;
		this.rangeAxisName = rangeAxisName;
	}

	public ExampleSet getCurveTable() {
		return curveTable;
	}

	public String getTitle() {
		return title;
	}

	public boolean isShowingConfidenceBand() {
		return showConfidenceBand;
	}

	@Override
	public String getName() {
		// The title serves as the object's display name.
		return title;
	}

	/** The chart as text: its title, then one line per step with the columns the chart draws. */
	@Override
	public String toString() {
		// Column order is always time, value, censoring flag, then the bounds when the band is
		// shown.
		String[] names = showConfidenceBand
				? new String[] { timeAttributeName, valueAttributeName, isCensoredAttributeName, lowerConfidenceAttributeName,
						upperConfidenceAttributeName }
				: new String[] { timeAttributeName, valueAttributeName, isCensoredAttributeName };
		// The first line reads title (domain axis / range axis), and the second lists the column
		// names separated by tabs.
		StringBuilder builder = new StringBuilder(title).append(" (").append(domainAxisName).append(" / ").append(rangeAxisName)
				.append(")\n").append(String.join("\t", names));
		for (Example example : curveTable) {
			builder.append('\n');
			for (int i = 0; i < names.length; i++) {
				// The attribute is looked up by name for every cell. A missing name gives an empty
				// cell, so each row keeps its column count.
				Attribute attribute = curveTable.getAttributes().get(names[i]);
				builder.append(i == 0 ? "" : "\t").append(attribute == null ? "" : example.getValueAsString(attribute));
			}
		}
		return builder.toString();
	}
}
