/*
 * Runs a paired Wilcoxon signed-rank test, using commons-math, for each pair of numerical
 * attributes from two example sets, and writes one result row per pair. The value in row i of set
 * A is matched with row i of set B, so both sets need the same number of examples. doWork applies
 * the unlicensed 150-example limit and builds the pairs from the sample_attributes list or by
 * equal names. For each pair it copies both columns into reused arrays, then reports the
 * statistic, the normal-approximation p-value and the rejection flag. Both inputs pass through
 * unchanged.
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

import org.apache.commons.math3.stat.inference.WilcoxonSignedRankTest;
import org.apache.commons.math3.stat.ranking.NaNStrategy;
import org.apache.commons.math3.stat.ranking.TiesStrategy;

public class WilcoxonSignedRankTestOperator extends LicensedOperator {

    /**
     * Output column names, used as keys for setValue and as result columns; unlike the t-test, no
     * counts, means or deviations are reported.
     */
    private static final String ATTRIBUTE_P_VALUE = "p_value";
    private static final String ATTRIBUTE_STATISTIC = "test_statistic";
    private static final String ATTRIBUTE_A_ATTRIBUTE = "a_attribute";
    private static final String ATTRIBUTE_B_ATTRIBUTE = "b_attribute";

    private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";
    /**
     * Parameter keys shared between getParameterTypes and doWork.
     */
    public static final String PARAMETER_SPECIFY_SAMPLES = "specify_samples";
    public static final String PARAMETER_SAMPLE_ATTRIBUTES = "sample_attributes";
    public static final String PARAMETER_SAMPLE_ATTRIBUTE_A = "attribute_X";
    public static final String PARAMETER_SAMPLE_ATTRIBUTE_B = "attribute_Y";
    public static final String PARAMETER_ONE_SIDED_TEST = "one_sided_test";
    /**
     * Despite the key, the value is the significance threshold alpha, tested as p < alpha.
     */
    public static final String PARAMETER_ALPHA = "confidence_level";

    /**
     * Schema used only for the statistics port's design-time metadata; doWork repeats it, so both
     * must list the same names and types in the same order.
     */
    private static final ExampleSetCreator RESULT_MD_CREATOR;
    static {
        RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
    }

    /**
     * Set A and set B arrive separately, and the two outputs return them unchanged.
     */
    private final InputPort exampleSetAInput = getInputPorts().createPort("example set a input");
    private final InputPort exampleSetBInput = getInputPorts().createPort("example set b input");
    private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
    private final OutputPort exampleSetAOutput = getOutputPorts().createPort("example set a output");
    private final OutputPort exampleSetBOutput = getOutputPorts().createPort("example set b output");

    public WilcoxonSignedRankTestOperator(OperatorDescription description) {
        super(description);

        exampleSetAInput.addPrecondition(new ExampleSetPrecondition(exampleSetAInput));
        exampleSetBInput.addPrecondition(new ExampleSetPrecondition(exampleSetBInput));

        // The statistics port advertises the fixed five-column schema regardless of the input
        // attributes.
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
        getTransformer().addPassThroughRule(exampleSetAInput, exampleSetAOutput);
        getTransformer().addPassThroughRule(exampleSetBInput, exampleSetBOutput);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet setA = exampleSetAInput.getData(ExampleSet.class);
        ExampleSet setB = exampleSetBInput.getData(ExampleSet.class);

        // Unlicensed runs stop with a user error when either set has more than 150 examples.
        if (!isLicensed && (setA.size() > 150 || setB.size() > 150)) {
            throw new UserError(this, "statistics.license_exceeded_data_size", new Object[] { 150 });
        }

        boolean oneSided = getParameterAsBoolean(PARAMETER_ONE_SIDED_TEST);
        double alpha = getParameterAsDouble(PARAMETER_ALPHA);
        // Doubling lets the two-sided p-value be compared directly: alpha 0.05 becomes 0.10, a
        // two-sided p of 0.08 then rejects, and the reported p is halved to 0.04.
        if (oneSided) {
            alpha *= 2;
        }

        // A linked map keeps rows in pairing order; listing the same A attribute twice keeps only
        // its last partner.
        Map<Attribute, Attribute> sampleGroups = new LinkedHashMap<>();

        // Explicit pairs: each entry gives A's name, then B's, and the first missing or
        // non-numerical attribute found aborts the run.
        if (getParameterAsBoolean(PARAMETER_SPECIFY_SAMPLES)) {
            List<String[]> sampleAttributes = getParameterList(PARAMETER_SAMPLE_ATTRIBUTES);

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
            // Pairs same-named attributes and silently skips any that are missing in B or not
            // numerical on either side; this path runs only when specify_samples is turned off,
            // since it defaults to true here.
            for (Attribute attributeA : setA.getAttributes()) {
                Attribute attributeB = setB.getAttributes().get(attributeA.getName());
                if (attributeB != null && attributeA.isNumerical() && attributeB.isNumerical()) {
                    sampleGroups.put(attributeA, attributeB);
                }
            }
        }

        ExampleSetCreator result;
        // Must match RESULT_MD_CREATOR column for column so the output fits its advertised
        // metadata.
        result = new ExampleSetCreator(new String[] { ATTRIBUTE_A_ATTRIBUTE, ATTRIBUTE_B_ATTRIBUTE, ATTRIBUTE_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
        // Allocated once and overwritten by every pair. Each pass runs over the whole set and
        // fills every slot, so no value from an earlier pair survives. Missing values are copied
        // in as NaN.
        double[] valuesA = new double[setA.size()];
        double[] valuesB = new double[setB.size()];
        for (Entry<Attribute, Attribute> sampleGroup : sampleGroups.entrySet()) {
            int i = 0;
            // Row position is the pairing key: index i in both arrays must come from the same
            // case.
            for (Example example : setA) {
                valuesA[i] = example.getValue(sampleGroup.getKey());
                i++;
            }
            i = 0;
            for (Example example : setB) {
                valuesB[i] = example.getValue(sampleGroup.getValue());
                i++;
            }

            // The ranking of the differences removes NaN and gives tied values the average of
            // their ranks. The library requires both arrays to have equal length and throws
            // otherwise.
            WilcoxonSignedRankTest test = new WilcoxonSignedRankTest(NaNStrategy.REMOVED, TiesStrategy.AVERAGE);
            double statistic = test.wilcoxonSignedRank(valuesA, valuesB);
            // Passing false requests the normal approximation rather than the exact distribution
            // for the p-value.
            double pValue = test.wilcoxonSignedRankTest(valuesA, valuesB, false);
            boolean nullHypothesisRejected = pValue < alpha;
            // The p-value is halved only after the rejection flag is set, so the flag reflects the
            // doubled alpha and the shown p is one-sided.
            if (oneSided) {
                pValue /= 2;
            }

            result.setValue(ATTRIBUTE_A_ATTRIBUTE, sampleGroup.getKey().getName());
            result.setValue(ATTRIBUTE_B_ATTRIBUTE, sampleGroup.getValue().getName());
            result.setValue(ATTRIBUTE_P_VALUE, pValue);
            result.setValue(ATTRIBUTE_STATISTIC, statistic);
            result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
            // One committed row per attribute pair.
            result.commit();
        }

        // Inputs pass through unchanged, and finish builds the table from the committed rows.
        exampleSetAOutput.deliver(setA);
        exampleSetBOutput.deliver(setB);
        statisticsOutput.deliver(result.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type;

        // Defaults to true here, unlike the t-test, so explicit pairs are used unless the user
        // turns this off.
        type = new ParameterTypeBoolean(PARAMETER_SPECIFY_SAMPLES, "If checked, you can specify which attributes of set A are compared with which attributes of set B. Otherwise all attributes with same name are compared.", true, false);
        types.add(type);
        // Attribute choosers are bound to each input port and limited to numerical attributes;
        // doWork rechecks them because they are stored as names.
        type = new ParameterTypeList(PARAMETER_SAMPLE_ATTRIBUTES, "With this list you can specify which attributes of set A should be tested against which attributes of set B.", new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_A, "The values of this attribute will create the set A for the test. It will be tested against the values of the B attribute.", exampleSetAInput, Ontology.NUMERICAL), new ParameterTypeAttribute(PARAMETER_SAMPLE_ATTRIBUTE_B, "The values of this attribute will create the set B for the test. It will be tested against the values of the A attribute.", exampleSetBInput, Ontology.NUMERICAL));
        // The list is shown only while specify_samples is checked.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SPECIFY_SAMPLES, false, true));
        type.setExpert(false);
        types.add(type);

        // Range 0..1, with a default of 0.05.
        types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Performs a test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.", 0d, 1d, 0.05d, false));
        types.add(new ParameterTypeBoolean(PARAMETER_ONE_SIDED_TEST, "If checked, a one sided test will be performed instead of a two sided one.", false));

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Returns the statistics extension's product information.
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }
}
