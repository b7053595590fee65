/*
 * Runs an independent two-sample t-test for each pair of numerical attributes taken from two input
 * example sets, and reports one result row per pair. doWork first applies the unlicensed row
 * limit. It then builds the attribute pairs, either from the user's sample_attributes list or by
 * matching names. Each side's non-missing values are collected into summary statistics and handed
 * to the commons-math TTest. Both inputs pass through unchanged, and the statistics table's
 * columns are declared once for design-time metadata and again, in the same order, for the actual
 * output.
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
import java.util.Map.Entry;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.stat.inference.TTest;

public class TTestOperator extends LicensedOperator {

    /**
     * Output column names; each is both a key for ExampleSetCreator.setValue and a column of the
     * result table.
     */
    private static final String ATTRIBUTE_P_VALUE = "p_value";
    private static final String ATTRIBUTE_T_STATISTIC = "t_statistic";
    private static final String ATTRIBUTE_A_ATTRIBUTE = "a_attribute";
    private static final String ATTRIBUTE_B_ATTRIBUTE = "b_attribute";
    private static final String ATTRIBUTE_A_N = "a_n";
    private static final String ATTRIBUTE_B_N = "b_n";
    private static final String ATTRIBUTE_A_MEAN = "a_mean";
    private static final String ATTRIBUTE_B_MEAN = "b_mean";
    private static final String ATTRIBUTE_A_DEVIATION = "a_std_deviation";
    private static final String ATTRIBUTE_B_DEVIATION = "b_std_deviation";
    private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";
    /**
     * Parameter keys read in doWork and declared in getParameterTypes; both places use these
     * constants so they stay in step.
     */
    public static final String PARAMETER_SPECIFY_SAMPLES = "specify_samples";
    public static final String PARAMETER_SAMPLE_ATTRIBUTES = "sample_attributes";
    public static final String PARAMETER_SAMPLE_ATTRIBUTE_A = "attribute_X";
    public static final String PARAMETER_SAMPLE_ATTRIBUTE_B = "attribute_Y";
    public static final String PARAMETER_ONE_SIDED_TEST = "one_sided_test";
    /**
     * The key reads confidence_level, but doWork uses the value as the significance threshold
     * alpha and rejects when p < alpha.
     */
    public static final String PARAMETER_ALPHA = "confidence_level";
    public static final String PARAMETER_HOMOSCEDASTIC = "assume_homoscedasticity";

    /**
     * Schema used only to give the statistics port its metadata before execution; doWork builds a
     * fresh creator with the same names and types, so a column added here must be added there too,
     * at the same index.
     */
    private static final ExampleSetCreator RESULT_MD_CREATOR;
    static {
        // Names and types are parallel arrays, with index i of the names taking the type at index
        // i: the two attribute-name columns are nominal, the counts and statistics real, and the
        // rejection flag binominal.
        RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_A_N, ATTRIBUTE_B_N, ATTRIBUTE_A_MEAN, ATTRIBUTE_B_MEAN, ATTRIBUTE_A_DEVIATION, ATTRIBUTE_B_DEVIATION, ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
    }

    /**
     * The two independent samples arrive on separate ports, and the A and B outputs hand the same
     * sets on unchanged after the test.
     */
    private final InputPort exampleSetAInput = getInputPorts().createPort("example set a input");
    private final InputPort exampleSetBInput = getInputPorts().createPort("example set b input");
    private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
    private final OutputPort exampleSetAOutput = getOutputPorts().createPort("example set a output");
    private final OutputPort exampleSetBOutput = getOutputPorts().createPort("example set b output");

    public TTestOperator(OperatorDescription description) {
        super(description);

        // Both inputs must carry an example set, so the process is checked for this before it
        // runs.
        exampleSetAInput.addPrecondition(new ExampleSetPrecondition(exampleSetAInput));
        exampleSetBInput.addPrecondition(new ExampleSetPrecondition(exampleSetBInput));

        // The statistics port advertises the fixed schema whatever attributes the inputs have, and
        // the pass-through rules copy each input's metadata to its matching output.
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
        getTransformer().addPassThroughRule(exampleSetAInput, exampleSetAOutput);
        getTransformer().addPassThroughRule(exampleSetBInput, exampleSetBOutput);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet setA = exampleSetAInput.getData(ExampleSet.class);
        ExampleSet setB = exampleSetBInput.getData(ExampleSet.class);

        // Without a license, either input having more than 150 examples stops the run with a user
        // error that carries the limit; exactly 150 is still allowed.
        if (!isLicensed && (setA.size() > 150 || setB.size() > 150)) {
            throw new UserError(this, "statistics.license_exceeded_data_size", new Object[] { 150 });
        }

        boolean oneSided = getParameterAsBoolean(PARAMETER_ONE_SIDED_TEST);
        boolean homoscedastic = getParameterAsBoolean(PARAMETER_HOMOSCEDASTIC);
        double alpha = getParameterAsDouble(PARAMETER_ALPHA);
        // Doubling lets the library's two-sided p-value be compared directly: alpha 0.05 becomes
        // 0.10, so a two-sided p of 0.08 rejects, and the reported p is later halved to 0.04.
        if (oneSided) {
            alpha *= 2;
        }

        // Maps each A attribute to its B partner. The linked map keeps result rows in the order
        // the pairs were added, and a second entry with the same A attribute replaces the earlier
        // partner while keeping its position.
        Map<Attribute, Attribute> sampleGroups = new LinkedHashMap<>();

        if (getParameterAsBoolean(PARAMETER_SPECIFY_SAMPLES)) {
            List<String[]> sampleAttributes = getParameterList(PARAMETER_SAMPLE_ATTRIBUTES);

            // Each entry holds the A name at index 0 and the B name at index 1. A missing
            // attribute is reported before a non-numerical one and A is checked before B, so the
            // first problem found aborts the whole run.
            for (String[] matching : sampleAttributes) {
                Attribute attributeA = setA.getAttributes().get(matching[0]);
                Attribute attributeB = setB.getAttributes().get(matching[1]);
                if (attributeA == null) {
                    throw new UserError(this, 160, new Object[] {matching[0] });
                } else if (attributeB == null) {
                    throw new UserError(this, 160, new Object[] {matching[1] });
                }
                if (!attributeA.isNumerical()) {
                    throw new UserError(this, 144, new Object[] {attributeA.getName(), getName() });
                } else if (!attributeB.isNumerical()) {
                    throw new UserError(this, 144, new Object[] {attributeB.getName(), getName() });
                }

                sampleGroups.put(attributeA, attributeB);
            }
        } else {
            // Without an explicit list, every attribute iterated from set A is paired with the
            // same-named attribute of set B. Pairs where either side is missing or not numerical
            // are skipped silently, so the result can have no rows.
            for (Attribute attributeA : setA.getAttributes()) {
                Attribute attributeB = setB.getAttributes().get(attributeA.getName());
                if (attributeB != null && attributeA.isNumerical() && attributeB.isNumerical()) {
                    sampleGroups.put(attributeA, attributeB);
                }
            }
        }

        ExampleSetCreator result;
        // Must list the same names and types, in the same order, as RESULT_MD_CREATOR, or the
        // delivered table would not match the advertised metadata.
        result = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_A_N, ATTRIBUTE_B_N, ATTRIBUTE_A_MEAN, ATTRIBUTE_B_MEAN, ATTRIBUTE_A_DEVIATION, ATTRIBUTE_B_DEVIATION, ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
        for (Entry<Attribute, Attribute> sampleGroup : sampleGroups.entrySet()) {
            // SummaryStatistics keeps the running count, mean and variance, which is all the
            // t-test needs, so the values themselves are not stored.
            SummaryStatistics valuesA = new SummaryStatistics();
            SummaryStatistics valuesB = new SummaryStatistics();

            // The samples are independent, so the two sets may differ in size.
            // Missing values are skipped, so the counts hold only the values actually used.
            for (Example example : setA) {
                double value = example.getValue(sampleGroup.getKey());
                if (!Double.isNaN(value)) {
                    valuesA.addValue(value);
                }
            }
            for (Example example : setB) {
                double value = example.getValue(sampleGroup.getValue());
                if (!Double.isNaN(value)) {
                    valuesB.addValue(value);
                }
            }

            TTest test = new TTest();
            // The homoscedastic variants use a pooled variance, and the others use separate
            // variances with Welch degrees of freedom. Commons-math requires at least two values
            // in each sample and throws otherwise.
            double t = homoscedastic ? test.homoscedasticT(valuesA, valuesB) : test.t(valuesA, valuesB);
            double pValue = homoscedastic ? test.homoscedasticTTest(valuesA, valuesB) : test.tTest(valuesA, valuesB);
            // the two sided p-value is compared against the already doubled alpha
            boolean nullHypothesisRejected = pValue < alpha;
            // Halving turns the two-sided p into the one-sided value shown to the user; it happens
            // after the decision, so the rejection flag is unaffected.
            if (oneSided) {
                pValue /= 2;
            }

            result.setValue(ATTRIBUTE_A_ATTRIBUTE, sampleGroup.getKey().getName());
            result.setValue(ATTRIBUTE_B_ATTRIBUTE, sampleGroup.getValue().getName());
            // Counts exclude missing values. The deviations are sample standard deviations with
            // n-1 in the denominator, and they are NaN for an empty sample.
            result.setValue(ATTRIBUTE_A_N, valuesA.getN());
            result.setValue(ATTRIBUTE_B_N, valuesB.getN());
            result.setValue(ATTRIBUTE_A_MEAN, valuesA.getMean());
            result.setValue(ATTRIBUTE_B_MEAN, valuesB.getMean());
            result.setValue(ATTRIBUTE_A_DEVIATION, valuesA.getStandardDeviation());
            result.setValue(ATTRIBUTE_B_DEVIATION, valuesB.getStandardDeviation());
            result.setValue(ATTRIBUTE_P_VALUE, pValue);
            result.setValue(ATTRIBUTE_T_STATISTIC, t);
            result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
            // Each pair's values are committed before the next pair starts setting values.
            result.commit();
        }

        // The inputs go out unchanged, and finish builds the statistics table from the committed
        // rows.
        exampleSetAOutput.deliver(setA);
        exampleSetBOutput.deliver(setB);
        statisticsOutput.deliver(result.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        // Off by default, so name matching is used unless the user asks for an explicit list.
        type = new ParameterTypeBoolean(PARAMETER_SPECIFY_SAMPLES, "If checked, you can specify which attributes of set A are compared with which attributes of set B. Otherwise all attributes with same name are compared.", false, false);
        types.add(type);
        // Each entry pairs an attribute chosen from set A's port with one from set B's, offering
        // only numerical attributes; doWork still checks both, since the names are plain strings
        // at run time.
        type = new ParameterTypeList(PARAMETER_SAMPLE_ATTRIBUTES, "With this list you can specify which attributes of set A should be tested against which attributes of set B.", new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_A, "The values of this attribute will create the set A for the test. It will be t-tested against the values of the B attribute.", exampleSetAInput, Ontology.NUMERICAL), new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_B, "The values of this attribute will create the set B for the test. It will be t-tested against the values of the A attribute.", exampleSetBInput, Ontology.NUMERICAL));
        type.setExpert(false);
        // The list is shown only while specify_samples is checked.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_SAMPLES, false, true));
        types.add(type);

        // Bounded to 0..1, with a default of 0.05.
        types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Performs a T-Test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.", 0d, 1d, 0.05d, false));
        types.add(new ParameterTypeBoolean(PARAMETER_HOMOSCEDASTIC, "If checked, it will be assumed both samples have the same variance.", false));
        types.add(new ParameterTypeBoolean(PARAMETER_ONE_SIDED_TEST, "If checked, a one sided T-Test will be performed instead of a two sided one.", false));

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Returns the statistics extension's product information.
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }
}
