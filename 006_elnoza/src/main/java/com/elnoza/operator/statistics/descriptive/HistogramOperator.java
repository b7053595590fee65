/*
 * Builds equal-width histograms for each numerical attribute picked by the attribute subset
 * selector. It returns them as a table with one row per attribute and bin, and passes the input
 * example set through unchanged. doWork recomputes statistics on the selected subset to get each
 * attribute's minimum and maximum, then splits that range into the configured number of bins. Each
 * non-missing value is placed in a bin by binary search over the lower bounds, adding 1 or the
 * row's weight. The constructor declares the same five-column layout as metadata, so the column
 * lists in both places must stay in step.
 */
package com.elnoza.operator.statistics.descriptive;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.Statistics;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.List;

/**
 * This operator computes a histogram with a given number of equally-sized bins over every selected
 * attribute.
 */
public class HistogramOperator extends LicensedOperator {

	/**
	 * Column names shared by the metadata template and the result table built in doWork.
	 */
	private static final String ATTRIBUTE_BIN = "bin";
	private static final String ATTRIBUTE_BIN_LOWER_BOUNDARY = "lower_boundary_inclusive";
	private static final String ATTRIBUTE_BIN_UPPER_BOUNDARY = "upper_boundary_exclusive";
	private static final String ATTRIBUTE_BIN_FREQUENCY = "frequency";
	private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

	public static final String PARAMETER_BINS = "bins";
	public static final String PARAMETER_USE_WEIGHT = "use_weight";

	/**
	 * Used only for its metadata, so the statistics port can advertise its columns before
	 * execution; names and types must match the creator in doWork.
	 */
	private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(
			new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_BIN, ATTRIBUTE_BIN_FREQUENCY,
					ATTRIBUTE_BIN_LOWER_BOUNDARY, ATTRIBUTE_BIN_UPPER_BOUNDARY }, new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER,
					Ontology.REAL, Ontology.REAL, Ontology.REAL });

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	/**
	 * Offers only numerical attributes for selection; its parameters are added in
	 * getParameterTypes.
	 */
	private final AttributeSubsetSelector attributeSubsetSelector = new AttributeSubsetSelector(this, exampleSetInput, Ontology.NUMERICAL);

	public HistogramOperator(OperatorDescription description) {
		super(description);
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));
		// The statistics port gets fixed metadata, while the pass-through rule gives the example
		// set output the input's metadata.
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet set = exampleSetInput.getData(ExampleSet.class);
		// Without a license, inputs above 1000 rows are rejected; exactly 1000 rows still runs.
		if (!isLicensed && set.size() > 1000) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 1000);
		}
		int noBins = getParameterAsInt(PARAMETER_BINS);
		boolean useWeights = getParameterAsBoolean(PARAMETER_USE_WEIGHT);
		Attribute weightAttribute = set.getAttributes().getWeight();
		// With no weight attribute, weighting is switched off even if requested, so every row
		// counts as 1.
		if (weightAttribute == null) {
			useWeights = false;
		}

		ExampleSetCreator result = new ExampleSetCreator(
				new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_BIN, ATTRIBUTE_BIN_FREQUENCY,
						ATTRIBUTE_BIN_LOWER_BOUNDARY, ATTRIBUTE_BIN_UPPER_BOUNDARY }, new int[] { Ontology.POLYNOMINAL, Ontology.INTEGER,
						Ontology.REAL, Ontology.REAL, Ontology.REAL });
		// Statistics are recalculated on the subset so that MAXIMUM and MINIMUM below reflect the
		// current data.
		ExampleSet subset = attributeSubsetSelector.getSubset(set, false);
		subset.recalculateAllAttributeStatistics();

		// Allocated once and reused for every attribute: frequencies are reset at the start of
		// each pass and both bound arrays are overwritten.
		double[] frequencies = new double[noBins];
		double[] lowerBoundsInclusive = new double[noBins];
		double[] upperBounds = new double[noBins];

		for (Attribute attribute : subset.getAttributes()) {
			if (!attribute.isNumerical()) {
				throw new UserError(this, 144, attribute.getName(), getName());
			}
			// initialize
			Arrays.fill(frequencies, 0d);
			double maxValue = subset.getStatistics(attribute, Statistics.MAXIMUM);
			double minValue = subset.getStatistics(attribute, Statistics.MINIMUM);
			// Example: min 0, max 10, 4 bins gives step 2.5, lower bounds 0, 2.5, 5, 7.5 and upper
			// bounds 2.5, 5, 7.5, 10; each upper bound equals the next bin's lower bound.
			double stepSize = (maxValue - minValue) / noBins;
			double value = minValue;
			for (int i = 0; i < noBins; i++) {
				lowerBoundsInclusive[i] = value;
				value += stepSize;
				upperBounds[i] = value;
			}

			// count frequencies
			for (Example example : subset) {
				value = example.getValue(attribute);
				if (Double.isNaN(value)) { // a missing value lies in no bin
					continue;
				}
				double weight = 1d;
				if (useWeights) {
					weight = example.getValue(weightAttribute);
				}
				// Trace with the bounds above: 3.0 has insertion point 2, so bin is -3 and index
				// -(-3)-2 = 1 (2.5 to 5). The maximum 10 has insertion point 4, so bin is -5 and
				// index 3, which puts it in the last bin even though that bin's upper boundary is
				// labelled exclusive.
				int bin = Arrays.binarySearch(lowerBoundsInclusive, value);
				if (bin >= 0) {
					// value was found in the array: this is the lower bound of the specific bin
					// and matches some value
					frequencies[bin] += weight;
				} else {
					// value was not found, we get (-(insertion point) - 1). Insertion point is the
					// first element greater than the key or the size of the array.
					// we are looking for the bin with a lower bound less than the key. The previous
					// position is hence the index of the bin with lower bound less than key.
					frequencies[(-bin - 2)] += weight;
				}
			}

			// Rows are collected only when the port is connected; otherwise the result stays empty
			// but is still delivered below.
			if (statisticsOutput.isConnected()) {
				for (int bin = 0; bin < noBins; bin++) {
					result.setValue(ATTRIBUTE_ATTRIBUTE, attribute.getName());
					result.setValue(ATTRIBUTE_BIN, bin + 1);
					result.setValue(ATTRIBUTE_BIN_FREQUENCY, frequencies[bin]);
					result.setValue(ATTRIBUTE_BIN_LOWER_BOUNDARY, lowerBoundsInclusive[bin]);
					result.setValue(ATTRIBUTE_BIN_UPPER_BOUNDARY, upperBounds[bin]);
					result.commit();
				}
			}
		}
		// The original input set is delivered, not the attribute subset.
		exampleSetOutput.deliver(set);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSubsetSelector.getParameterTypes());
		// At least 2 bins are required; the default is 100.
		ParameterType type = new ParameterTypeInt(PARAMETER_BINS, "Specifies how many bins should be used to compute the histogram.", 2,
				Integer.MAX_VALUE, 100, false);
		types.add(type);
		// Off by default, and it only takes effect when the data has a weight attribute.
		type = new ParameterTypeBoolean(PARAMETER_USE_WEIGHT,
				"Specifies whether rows should be counted with their weight or just having all an equal weight of 1.", false, false);
		types.add(type);
		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}

}
