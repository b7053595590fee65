/*
 * Runs a Mann-Whitney U test on each chosen pair of numerical attributes from example sets A and B
 * and emits one result row per pair. Pairs come from the explicit parameter list or from equal
 * attribute names, and are kept in an ordered map that fixes the row order. Each pair's columns
 * are copied into reused buffers and ranked with NaN entries removed and ties given their average
 * rank. For one-sided tests, alpha is doubled before the comparison and the stored p-value is
 * halved afterwards. Both inputs are delivered unchanged next to the result table.
 */
package com.elnoza.operator.statistics.tests.mean;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitStatisticsExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

/**
 * Performs Mann-Whitney U tests on pairs of attributes from two example sets. This operator uses
 * the implementation from the apache commons math package. The Mann-Whitney U Test can be used for
 * two independent samples of unequal size, it does not assume normality of the distribution values.
 * NaN values will be ignored, tie strategy is set to average.
 * 
 * @see KolmogorovSmirnovTestOperator
 * @see OneWayAnovaGroupingTestOperator
 */
public class MannWhitneyUTestOperator extends LicensedOperator {

	/**
	 * Column names of the result table. The same five names and types appear in RESULT_MD_CREATOR
	 * and in the creator built by doWork, so they must stay in step.
	 */
	private final static String ATTRIBUTE_P_VALUE = "p_value";
	private final static String ATTRIBUTE_STATISTIC = "test_statistic";
	private final static String ATTRIBUTE_A_ATTRIBUTE = "a_attribute";
	private final static String ATTRIBUTE_B_ATTRIBUTE = "b_attribute";
	private final static String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";
	public static final String PARAMETER_SPECIFY_SAMPLES = "specify_samples";
	public static final String PARAMETER_SAMPLE_ATTRIBUTES = "sample_attributes";
	public static final String PARAMETER_SAMPLE_ATTRIBUTE_A = "attribute_X";
	public static final String PARAMETER_SAMPLE_ATTRIBUTE_B = "attribute_Y";
	public static final String PARAMETER_ONE_SIDED_TEST = "one_sided_test";
	public static final String PARAMETER_ALPHA = "confidence_level";

	/** static attributes that will always be in the output */
	private final static ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL,
			Ontology.REAL, Ontology.BINOMINAL });

	/** the input port for the numerical example set A */
	private final InputPort exampleSetAInput = getInputPorts().createPort("example set a input");

	/** the input port for the numerical example set B */
	private final InputPort exampleSetBInput = getInputPorts().createPort("example set b input");

	/** the output port for the table with results */
	private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");

	/** the data pass through for example set A */
	private final OutputPort exampleSetAOutput = getOutputPorts().createPort("example set a output");

	/** the data pass through for example set B */
	private final OutputPort exampleSetBOutput = getOutputPorts().createPort("example set b output");

	/**
	 * Preconditions require an example set on each input. The fixed metadata rule declares the
	 * result schema before execution, and the pass-through rules forward each input's metadata to
	 * its output.
	 */
	public MannWhitneyUTestOperator(OperatorDescription description) {
		super(description);
		/** add rules for the data type of the input ports */
		exampleSetAInput.addPrecondition(new ExampleSetPrecondition(exampleSetAInput));
		exampleSetBInput.addPrecondition(new ExampleSetPrecondition(exampleSetBInput));
		getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
		getTransformer().addPassThroughRule(exampleSetAInput, exampleSetAOutput);
		getTransformer().addPassThroughRule(exampleSetBInput, exampleSetBOutput);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		ExampleSet setA = exampleSetAInput.getData(ExampleSet.class);
		ExampleSet setB = exampleSetBInput.getData(ExampleSet.class);

		// Unlicensed runs fail when either set exceeds 150 rows; for example, 150 rows in A and
		// 151 in B is rejected.
		if (!isLicensed && (setA.size() > 150 || setB.size() > 150)) {
			throw new UserError(this, "statistics.license_exceeded_data_size", 150);
		}

		boolean oneSided = getParameterAsBoolean(PARAMETER_ONE_SIDED_TEST);
		double alpha = getParameterAsDouble(PARAMETER_ALPHA);
		// the computed p-value is two-sided, so the threshold is doubled for one sided tests
		if (oneSided) {
			// With alpha 0.05, the threshold becomes 0.1. A two-sided p of 0.08 is then rejected
			// and stored as 0.04, which matches comparing the halved p with 0.05. Because alpha
			// may be as high as 1, the doubled threshold can reach 2.
			alpha *= 2.;
		}

		/** generate attribute map */
		Map<Attribute, Attribute> sampleGroups = new LinkedHashMap<Attribute, Attribute>();
		// Insertion order of this LinkedHashMap fixes the row order. Repeating an A attribute in
		// the list keeps its first position but only its last B partner.
		if (getParameterAsBoolean(PARAMETER_SPECIFY_SAMPLES)) {
			List<String[]> sampleAttributes = getParameterList(PARAMETER_SAMPLE_ATTRIBUTES);
			// Each entry carries the A name at index 0 and the B name at index 1. A missing or
			// non-numerical attribute on either side aborts the run, and A is checked before B.
			for (String[] matching : sampleAttributes) {
				Attribute attributeA = setA.getAttributes().get(matching[0]);
				Attribute attributeB = setB.getAttributes().get(matching[1]);
				if (attributeA == null) {
					throw new UserError(this, 160, matching[0]);
				}
				if (attributeB == null) {
					throw new UserError(this, 160, matching[1]);
				}
				if (!attributeA.isNumerical()) {
					throw new UserError(this, 144, attributeA.getName(), getName());
				}
				if (!attributeB.isNumerical()) {
					throw new UserError(this, 144, attributeB.getName(), getName());
				}
				sampleGroups.put(attributeA, attributeB);
			}
		} else {
			// identify attribute by name
			for (Attribute attributeA : setA.getAttributes()) {
				// In name-matching mode, pairs whose names do not match or that are not both
				// numerical are skipped without error. If nothing matches, an empty result table
				// is delivered.
				Attribute attributeB = setB.getAttributes().get(attributeA.getName());
				if (attributeB != null && attributeA.isNumerical() && attributeB.isNumerical()) {
					sampleGroups.put(attributeA, attributeB);
				}
			}
		}

		/** prepare result table */
		ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL,
				Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
		// The buffers are allocated once, at the full row counts, and every pair overwrites all
		// slots. With NaN entries removed during ranking, the effective sample can be shorter than
		// these arrays.
		double[] valuesA = new double[setA.size()];
		double[] valuesB = new double[setB.size()];

		/** create sample sets and perform test */
		for (Map.Entry<Attribute, Attribute> sampleGroup : sampleGroups.entrySet()) {
			int i = 0;
			for (Example example : setA) {
				valuesA[i] = example.getValue(sampleGroup.getKey());
				i++;
			}
			i = 0;
			for (Example example : setB) {
				valuesB[i] = example.getValue(sampleGroup.getValue());
				i++;
			}
			// A fresh test is built per pair. NaNStrategy.REMOVED drops NaN values before ranking,
			// and TiesStrategy.AVERAGE gives tied values the mean of their ranks. mannWhitneyU
			// returns the larger of the two U values, and mannWhitneyUTest returns a two-sided
			// p-value from the normal approximation.
			MannWhitneyUTest test = new MannWhitneyUTest(NaNStrategy.REMOVED, TiesStrategy.AVERAGE);
			double statistic = test.mannWhitneyU(valuesA, valuesB);
			double pValue = test.mannWhitneyUTest(valuesA, valuesB);
			// Rejection is decided before the p-value is halved. Halving first and then comparing
			// with the doubled alpha would reject two-sided p-values up to four times alpha.
			boolean nullHypothesisRejected = pValue < alpha;
			if (oneSided) {
				pValue = pValue / 2.;	// Store the correct p-value for one-side tests
			}

			result.setValue(ATTRIBUTE_A_ATTRIBUTE, sampleGroup.getKey().getName());
			result.setValue(ATTRIBUTE_B_ATTRIBUTE, sampleGroup.getValue().getName());
			result.setValue(ATTRIBUTE_P_VALUE, pValue);
			result.setValue(ATTRIBUTE_STATISTIC, statistic);
			result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
			result.commit();
		}
		// The inputs pass through unchanged, and the result table is built from all committed
		// rows.
		exampleSetAOutput.deliver(setA);
		exampleSetBOutput.deliver(setB);
		statisticsOutput.deliver(result.finish());
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The inherited parameters are extended with the pairing switch, the pair list, alpha in
		// the range 0 to 1 with default 0.05, and the one-sided switch.
		List<ParameterType> types = super.getParameterTypes();

		/** Parameter for explicit sample attributes */
		ParameterType type = new ParameterTypeBoolean(PARAMETER_SPECIFY_SAMPLES, "If checked, you can specify which attributes of set A are compared with which attributes of set B. Otherwise all attributes with same name are compared.", false, false);
		types.add(type);
		// Each column of the pair list is bound to its own input port and offers only numerical
		// attributes. The list is tied to specify_samples being checked.
		type = new ParameterTypeList(PARAMETER_SAMPLE_ATTRIBUTES, "With this list you can specify which attributes of set A should be tested against which attributes of set B.", new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_A, "The values of this attribute will create the set A for the test. It will be tested against the values of the B attribute.", exampleSetAInput, Ontology.NUMERICAL), new ParameterTypeAttribute(
				PARAMETER_SAMPLE_ATTRIBUTE_B, "The values of this attribute will create the set B for the test. It will be tested against the values of the A attribute.", exampleSetBInput, Ontology.NUMERICAL));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_SAMPLES, false, true));
		type.setExpert(false);
		types.add(type);

		/** overall confidence level */
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Performs a test evaluating the null hypothesis that the mean of the population from which "
				+ "example set is drawn equals the specified means." + " Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.", 0, 1, 0.05, false));
		// Off by default. It changes only the rejection threshold and the stored p-value, never
		// the U statistic.
		types.add(new ParameterTypeBoolean(PARAMETER_ONE_SIDED_TEST, "If checked, a one sided test will be performed instead of a two sided one.", false));

		return types;
	}

	@Override
	public ProductInformation getProductInformation() {
		// Returns the same product information constant as the sibling test operators.
		return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
	}

}
