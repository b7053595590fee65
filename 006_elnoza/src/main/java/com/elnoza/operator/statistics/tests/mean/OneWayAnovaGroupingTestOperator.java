package com.elnoza.operator.statistics.tests.mean;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.Frequency;
import com.elnoza.tools.ValueVector;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs single factor analysis of variance tests on all numerical non-grouping attributes from an
 * ExampleSet. This operator uses the implementation from the apache commons math package.<br>
 * To use this test you have to specify one or more attributes as grouping attributes. The other
 * attributes will be tested on these groups.
 * 
 * @see MannWhitneyUTestOperator
 * @see KolmogorovSmirnovTestOperator
 **/
public class OneWayAnovaGroupingTestOperator extends LicensedOperator {

	private final static String ATTRIBUTE_P_VALUE = "p_value";
	private final static String ATTRIBUTE_F_VALUE = "f_value";
	private final static String ATTRIBUTE_ATTRIBUTE = "attribute";
	private final static String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";
	public static final String PARAMETER_ALPHA = "confidence_level";

	/** static attributes that will always be in the output */
	private final static ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_F_VALUE, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });

	/** the input port for the example set */
	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");

	/** the output port for the table with results */
	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");

	/** the data pass through for example set */
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	/** subgroup selector for subgroup analysis */
	private final AttributeSubsetSelector attributeSubsetSelector;

	/**
	 * Registers metadata rules: the statistics port always announces the fixed four-column layout,
	 * and the input passes through unchanged.
	 */
	public OneWayAnovaGroupingTestOperator(OperatorDescription description) {
		super(description);
		attributeSubsetSelector = new AttributeSubsetSelector(this, exampleSetInput);
		/** add meta data rules for the output ports */
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet set = exampleSetInput.getData(ExampleSet.class);

		// Without a license the input may hold at most 250 examples; 251 fails before any test
		// runs.
		if (!isLicensed && set.size() > 250) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 250);
		}

		double alpha = getParameterAsDouble(PARAMETER_ALPHA);

		/** prepare result table */
		ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_F_VALUE, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });

		// Every distinct combination of values across these attributes forms one group; all
		// remaining numerical attributes are tested across those groups.
		Set<Attribute> groupingAttributes = attributeSubsetSelector.getAttributeSubset(set, false);
		HashMap<ValueVector, Frequency> groupSizes = new HashMap<ValueVector, Frequency>();

		// determine group frequencies
		for (Example example : set) {
			// get the value vector of grouping attributes
			ValueVector groupingValues = new ValueVector(groupingAttributes.size());
			int i = 0;
			for (Attribute groupAttribute : groupingAttributes) {
				// Group lookup with a freshly built ValueVector only finds an entry if ValueVector
				// equality follows its values. Both passes must fill values in the same Set
				// iteration order.
				groupingValues.values[i] = example.getValue(groupAttribute);
				i++;
			}
			Frequency groupFrequency = groupSizes.get(groupingValues);
			if (groupFrequency == null) {
				groupFrequency = new Frequency();
				groupSizes.put(groupingValues, groupFrequency);
			}
			groupFrequency.frequency++;
		}

		// create sample vector container
		HashMap<ValueVector, ValueVector> groupValues = new HashMap<ValueVector, ValueVector>();
		for (Map.Entry<ValueVector, Frequency> entry : groupSizes.entrySet()) {
			// Group arrays are allocated at their exact counted size. Each Frequency is then reset
			// to zero and reused as that group's write cursor.
			groupValues.put(entry.getKey(), new ValueVector(entry.getValue().frequency));
			entry.getValue().frequency = 0;
		}

		/** create sample sets and perform test */
		for (Attribute sample : set.getAttributes()) {
			if (groupingAttributes.contains(sample) || !sample.isNumerical()) {
				continue;
			}
			// fill sample lists
			for (Example example : set) {
				// get the value vector of grouping attributes
				ValueVector groupingValues = new ValueVector(groupingAttributes.size());
				int i = 0;
				for (Attribute groupAttribute : groupingAttributes) {
					groupingValues.values[i] = example.getValue(groupAttribute);
					i++;
				}
				double value = example.getValue(sample);
				Frequency groupSize = groupSizes.get(groupingValues);
				// The first pass counted the same examples, so each cursor stops exactly at its
				// array length. Every slot is overwritten for each tested attribute.
				groupValues.get(groupingValues).values[groupSize.frequency] = value;
				groupSize.frequency++;
			}
			// analyze sample lists
			List<double[]> groupValuesList = new LinkedList<double[]>();
			for (Map.Entry<ValueVector, ValueVector> entry : groupValues.entrySet()) {
				groupValuesList.add(entry.getValue().values);
			}

			// Commons math rejects fewer than two groups, or any group with fewer than two values.
			// Group order in the list does not affect the result.
			double[] fAndPValue = OneWayAnovaTestOperator.fAndPValue(groupValuesList, sample);
			double fValue = fAndPValue[0];
			double pValue = fAndPValue[1];
			// The comparison is strict: a p-value equal to alpha does not reject.
			boolean nullHypothesisRejected = pValue < alpha;

			result.setValue(ATTRIBUTE_ATTRIBUTE, sample.getName());
			result.setValue(ATTRIBUTE_P_VALUE, pValue);
			result.setValue(ATTRIBUTE_F_VALUE, fValue);
			result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
			result.commit();
			// reset counters
			for (Map.Entry<ValueVector, Frequency> entry : groupSizes.entrySet()) {
				// The cursors must be reset here, or the next attribute would write past the end
				// of each group array.
				entry.getValue().frequency = 0;
			}
		}

		exampleSetOutput.deliver(set);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// confidence_level is limited here to 0 to 0.5, default 0.05.
		List<ParameterType> types = super.getParameterTypes();

		/** subgroup attribute list */
		types.addAll(attributeSubsetSelector.getParameterTypes());

		/** overall confidence level */
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Performs a test evaluating the null hypothesis that the mean of the population from which "
				+ "example set is drawn equals the specified means." + " Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.", 0, 0.5, 0.05, false));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}
}
