/*
 * Replaces numerical attributes by nominal ones using limits fixed at construction. apply works on
 * a materialized copy of the input. For each selected numerical attribute it builds a new nominal
 * attribute whose values are the bin names from getBinName, fills it with the bin index found by
 * getBin, and swaps it in under the old role. The name schema, the number format, the prefix and
 * the side of the limit that is included all apply to every attribute alike.
 */
package com.elnoza.objects;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.tools.Ontology;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns numerical attributes into nominal ones by given limits: the bin k of an attribute holds
 * the values between its limits k and k+1 (lower limit included and upper excluded, or the other
 * way round); values outside all bins become missing.
 */
public class DiscretizationModel extends PreprocessingModel {

	private static final long serialVersionUID = 1L;

	/** How bins are named; those from index 2 on show the interval. */
	public enum RangeNameSchema {
		/** The prefix and the bin's number, e.g. "bin1". */
		SHORT(false),
		/** The bin's number only, e.g. "1". */
		NUMBER(false),
		/** The interval only, e.g. "[0 - 2.5)". */
		INTERVAL(true),
		/** The prefix, the bin's number and the interval, e.g. "bin1 [0 - 2.5)". */
		LONG(true);

		/**
		 * True for INTERVAL and LONG, the schemas whose names need the formatted limits.
		 */
		private final boolean includesInterval;

		RangeNameSchema(boolean includesInterval) {
			this.includesInterval = includesInterval;
		}

		public boolean includesInterval() {
			return includesInterval;
		}
	}

	/** The limits of the bins, by attribute name. */
	private final Map<String, double[]> limits = new LinkedHashMap<>();
	/**
	 * Decides which parts make up each bin name in getBinName.
	 */
	private final RangeNameSchema nameSchema;
	/**
	 * Used only for names that show the interval.
	 */
	private final NumberFormat numberFormat;
	/**
	 * When true, bins are (lower, upper]; when false, they are [lower, upper).
	 */
	private final boolean includeUpperLimit;
	/**
	 * Never null after construction; an empty prefix gives names such as "1" under SHORT.
	 */
	private final String prefix;

	/**
	 * @param limits
	 *            for each attribute, its increasing bin limits
	 * @param numberFormat
	 *            the format of the limits in names with the interval
	 * @param exampleSet
	 *            the selected attributes: limits of other attributes are left out
	 * @param attributeNames
	 *            the attribute of each row of limits
	 */
	public DiscretizationModel(ExampleSet exampleSet, double[][] limits, RangeNameSchema nameSchema, NumberFormat numberFormat,
			boolean includeUpperLimit, String[] attributeNames, String prefix) {
		// Rows of limits are matched to names by position; a name missing from the example set
		// drops its row, so apply never looks that attribute up. Arrays are stored as given.
		for (int i = 0; i < attributeNames.length; i++) {
			if (exampleSet.getAttributes().get(attributeNames[i]) != null) {
				this.limits.put(attributeNames[i], limits[i]);
			}
		}
		this.nameSchema = nameSchema;
		this.numberFormat = numberFormat;
		this.includeUpperLimit = includeUpperLimit;
		this.prefix = prefix == null ? "" : prefix;
	}

	private String format(double limit) {
		// Open-ended outer limits are written as the infinity sign instead of going through the
		// number format.
		if (Double.isInfinite(limit)) {
			return limit < 0 ? "-\u221e" : "\u221e";
		}
		return numberFormat.format(limit);
	}

	/** @return the name of bin k (from 0) between limits k and k+1 */
	private String getBinName(double[] binLimits, int k) {
		// only the schemas with the interval have a number format
		String interval = !nameSchema.includesInterval() ? null
				: (includeUpperLimit ? "(" : "[") + format(binLimits[k]) + " - " + format(binLimits[k + 1]) + (includeUpperLimit ? "]" : ")");
		// For example, with limits {0, 2.5, 5}, k = 0, prefix "bin", a lower-inclusive setting and
		// a format that writes 0 and 2.5, LONG gives "bin1 [0 - 2.5)", SHORT gives "bin1", NUMBER
		// gives "1" and INTERVAL gives "[0 - 2.5)".
		switch (nameSchema) {
			case NUMBER:
				// NUMBER ignores the prefix.
				return Integer.toString(k + 1);
			case INTERVAL:
				return interval;
			case LONG:
				return prefix + (k + 1) + " " + interval;
			default:
				return prefix + (k + 1);
		}
	}

	/** @return the bin (from 0) holding the value, or -1 where none does */
	private int getBin(double[] binLimits, double value) {
		// n limits give n-1 bins, so with fewer than two limits every value becomes missing. The
		// first bin that matches wins.
		for (int k = 0; k < binLimits.length - 1; k++) {
			// With limits {0, 2.5, 5} and a lower-inclusive setting, 2.5 gives bin 1 and 5 gives
			// -1. With upper-inclusive limits, 2.5 gives bin 0 and 0 gives -1. NaN fails every
			// comparison, so it also gives -1.
			boolean inside = includeUpperLimit ? value > binLimits[k] && value <= binLimits[k + 1]
					: value >= binLimits[k] && value < binLimits[k + 1];
			if (inside) {
				return k;
			}
		}
		return -1;
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) {
		// All changes below go to this materialized set, whose table receives the new columns.
		ExampleSet result = MaterializeDataInMemory.materializeExampleSet(exampleSet, 0);
		List<AttributeRole> roles = new ArrayList<>();
		// The roles are copied into a list first because the loop removes and adds roles, which
		// would disturb a live iterator over the same attributes.
		Iterator<AttributeRole> iterator = result.getAttributes().allAttributeRoles();
		while (iterator.hasNext()) {
			roles.add(iterator.next());
		}
		for (AttributeRole role : roles) {
			Attribute attribute = role.getAttribute();
			double[] binLimits = limits.get(attribute.getName());
			// Attributes without limits are skipped, and so are attributes that have limits but
			// are not numerical.
			if (binLimits == null || !attribute.isNumerical()) {
				continue;
			}
			// The new attribute keeps the old name, so after the swap lookups by name find the
			// nominal attribute.
			Attribute discretized = AttributeFactory.createAttribute(attribute.getName(), Ontology.POLYNOMINAL);
			for (int k = 0; k < binLimits.length - 1; k++) {
				// Names are mapped in bin order, and the bin number itself is stored as the
				// nominal value below, so the order of mapping and the numbering of bins must stay
				// the same.
				discretized.getMapping().mapString(getBinName(binLimits, k));
			}
			result.getExampleTable().addAttribute(discretized);
			for (Example example : result) {
				int bin = getBin(binLimits, example.getValue(attribute));
				// Values outside every bin, and values that were missing before, become NaN, which
				// means missing.
				example.setValue(discretized, bin < 0 ? Double.NaN : bin);
			}
			// The old role's special name is given to the new role, so a special attribute keeps
			// its role after being discretized.
			result.getAttributes().remove(role);
			result.getAttributes().add(new AttributeRole(discretized, role.getSpecialName()));
		}
		return result;
	}

	@Override
	public String toString() {
		// Lists each attribute kept at construction, in the order it was added, with its bin names
		// one per line.
		StringBuilder builder = new StringBuilder("Discretization by specification");
		for (Map.Entry<String, double[]> entry : limits.entrySet()) {
			builder.append('\n').append(entry.getKey()).append(':');
			for (int k = 0; k < entry.getValue().length - 1; k++) {
				builder.append("\n\t").append(getBinName(entry.getValue(), k));
			}
		}
		return builder.toString();
	}
}
