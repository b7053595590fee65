/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns numerical attributes into nominal ones by ranges: range i holds the values above limit
 * i-1 up to limit i; the last range also holds all values above its limit, missing values stay
 * missing.
 */
public class DiscretizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	/** Range names: the name, the number and the interval, e.g. "range1 [-∞ - 2.500]". */
	public static final int RANGE_NAME_LONG = 0;
	/** Range names: the name and the number, e.g. "Quantile 3". */
	public static final int RANGE_NAME_SHORT = 1;
	/** Range names: the interval only, e.g. "[-∞ - 2.500]". */
	public static final int RANGE_NAME_INTERVAL = 2;

	/** The upper limits of the ranges, by attribute name. */
	private final Map<String, double[]> ranges = new LinkedHashMap<>();
	private String rangeName = "range";
	private int rangeNameType = RANGE_NAME_LONG;
	private int numberOfDigits = 3;

	public DiscretizationModel(ExampleSet exampleSet) {}

	/**
	 * @param ranges
	 *            the upper limits of the ranges of each attribute, increasing
	 * @param rangeName
	 *            the start of the range names
	 * @param rangeNameType
	 *            {@link #RANGE_NAME_LONG}, {@link #RANGE_NAME_SHORT} or {@link #RANGE_NAME_INTERVAL}
	 * @param numberOfDigits
	 *            the digits of the limits in interval names
	 */
	public void setRanges(Map<Attribute, double[]> ranges, String rangeName, int rangeNameType, int numberOfDigits) {
		this.ranges.clear();
		for (Map.Entry<Attribute, double[]> entry : ranges.entrySet()) {
			this.ranges.put(entry.getKey().getName(), entry.getValue());
		}
		this.rangeName = rangeName;
		this.rangeNameType = rangeNameType;
		this.numberOfDigits = numberOfDigits;
	}

	/** @return the name of the range of the index (counted from 0) among the limits */
	private String getRangeName(double[] limits, int index) {
		String lower = index == 0 ? "-\u221e" : String.format("%." + numberOfDigits + "f", limits[index - 1]);
		String upper = index == limits.length - 1 ? "\u221e" : String.format("%." + numberOfDigits + "f", limits[index]);
		String interval = "[" + lower + " - " + upper + "]";
		switch (rangeNameType) {
			case RANGE_NAME_SHORT:
				return rangeName + (index + 1);
			case RANGE_NAME_INTERVAL:
				return interval;
			default:
				return rangeName + (index + 1) + " " + interval;
		}
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) {
		ExampleSet result = MaterializeDataInMemory.materializeExampleSet(exampleSet, 0);
		List<AttributeRole> roles = new ArrayList<>();
		Iterator<AttributeRole> iterator = result.getAttributes().allAttributeRoles();
		while (iterator.hasNext()) {
			roles.add(iterator.next());
		}
		for (AttributeRole role : roles) {
			Attribute attribute = role.getAttribute();
			double[] limits = ranges.get(attribute.getName());
			if (limits == null || !attribute.isNumerical()) {
				continue;
			}
			Attribute discretized = AttributeFactory.createAttribute(attribute.getName(), Ontology.POLYNOMINAL);
			for (int i = 0; i < limits.length; i++) {
				discretized.getMapping().mapString(getRangeName(limits, i));
			}
			result.getExampleTable().addAttribute(discretized);
			for (Example example : result) {
				double value = example.getValue(attribute);
				int range = 0;
				while (range < limits.length - 1 && value > limits[range]) {
					range++;
				}
				example.setValue(discretized, Double.isNaN(value) ? Double.NaN : range);
			}
			result.getAttributes().remove(role);
			result.getAttributes().add(new AttributeRole(discretized, role.getSpecialName()));
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Discretization");
		for (Map.Entry<String, double[]> entry : ranges.entrySet()) {
			builder.append('\n').append(entry.getKey()).append(':');
			for (int i = 0; i < entry.getValue().length; i++) {
				builder.append("\n\t").append(getRangeName(entry.getValue(), i));
			}
		}
		return builder.toString();
	}
}
