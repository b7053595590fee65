/*
 * Runs a one-way analysis of variance for every numerical attribute shared by all connected group
 * sets, testing whether that attribute's mean is the same across the groups. doWork first picks
 * the attributes. For each one it builds one value array per group and hands the arrays to
 * fAndPValue. It then appends a result row with the F value, the p value and whether p falls below
 * the confidence level. The group sets are passed on as a collection in their input order.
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
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.inference.OneWayAnova;

public class OneWayAnovaTestOperator extends LicensedOperator {

    private static final String ATTRIBUTE_P_VALUE = "p_value";
    private static final String ATTRIBUTE_F_VALUE = "f_value";

    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";

    private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";

    public static final String PARAMETER_ALPHA = "confidence_level";
    /**
     * Used only to declare the statistics output's metadata at design time; its columns and types
     * match the creator built in doWork, so both must change together.
     */
    private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_F_VALUE,
            ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL,
                    Ontology.BINOMINAL });


    /**
     * Collects a variable number of example set inputs, and each connected port is one group of
     * the analysis.
     */
    private final InputPortExtender exampleSetInputExtender = new InputPortExtender("group sets", getInputPorts(), new ExampleSetMetaData(), 2);
    private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
    private final OutputPort exampleSetsOutput = getOutputPorts().createPort("example sets output");

    public OneWayAnovaTestOperator(OperatorDescription description) {
        super(description);
        exampleSetInputExtender.start();
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
        getTransformer().addRule(new GenerateNewMDRule(exampleSetsOutput, new CollectionMetaData(new ExampleSetMetaData())));
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // An unlicensed run stops with an error as soon as any single group has more than 150
        // examples.
        List<ExampleSet> groupSets = exampleSetInputExtender.getData(ExampleSet.class, true);
        if (!isLicensed) {
            for (ExampleSet set : groupSets) {
                if (set.size() > 150)
                    throw new UserError(this, "statistics.license_exceeded_data_size", 150);
            }
        }
        double alpha = getParameterAsDouble(PARAMETER_ALPHA);
        List<Attribute> samples = new ArrayList<>();


        // only numerical attributes of the last set that are numerical in all other sets, too, are tested
        ExampleSet lastSet = groupSets.remove(groupSets.size() - 1);
        // Example: with groups A, B and C, an attribute of C is kept only if A and B both have a
        // numerical attribute of the same name. The kept Attribute objects are C's own, and they
        // are used to read values from every group.
        for (Attribute attribute : lastSet.getAttributes()) {
            if (attribute.isNumerical()) {
                boolean isAvailableInAll = true;
                for (ExampleSet groupSet : groupSets) {
                    Attribute sameNamedAttribute = groupSet.getAttributes().get(attribute.getName());
                    isAvailableInAll = isAvailableInAll && sameNamedAttribute != null && sameNamedAttribute.isNumerical();
                }
                if (isAvailableInAll)
                    samples.add(attribute);
            }
        }
        // Putting the last set back at the end restores the original order, which fixes the order
        // of the value arrays and of the delivered collection.
        groupSets.add(lastSet);

        ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_F_VALUE, ATTRIBUTE_P_VALUE,
                ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });


        for (Attribute sample : samples) {

            // One array per group, in group order, each as long as that group, with values taken
            // exactly as stored.
            LinkedList<double[]> groupValuesList = new LinkedList<>();
            for (ExampleSet groupSet : groupSets) {
                double[] groupValues = new double[groupSet.size()];
                int i = 0;
                for (Example example : groupSet) {
                    groupValues[i] = example.getValue(sample);
                    i++;
                }
                groupValuesList.add(groupValues);
            }

            double[] fAndPValue = fAndPValue(groupValuesList, sample);
            double fValue = fAndPValue[0];
            double pValue = fAndPValue[1];
            // The comparison is strict: with alpha 0.05, a p of 0.03 rejects while a p of exactly
            // 0.05 does not.
            boolean nullHypothesisRejected = pValue < alpha;

            result.setValue(ATTRIBUTE_ATTRIBUTE, sample.getName());
            result.setValue(ATTRIBUTE_P_VALUE, pValue);
            result.setValue(ATTRIBUTE_F_VALUE, fValue);
            result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
            result.commit();
        }
        exampleSetsOutput.deliver(new IOObjectCollection(groupSets));
        statisticsOutput.deliver(result.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Alpha may range from 0 to 0.5 and defaults to 0.05.
        types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
                "Performs a test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.", 0, 0.5, 0.05,
                false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }

    /**
     * The F and p value of a one-way ANOVA of the groups' values of the sample attribute. The
     * library's refusal of fewer than two groups, or of a group with fewer than two values, becomes
     * an error naming the attribute.
     */
    static double[] fAndPValue(List<double[]> groupValuesList, Attribute sample) throws OperatorException {
        OneWayAnova test = new OneWayAnova();
        try {
            // F and p come from two separate library calls over the same group arrays.
            return new double[] { test.anovaFValue(groupValuesList), test.anovaPValue(groupValuesList) };
        } catch (MathIllegalArgumentException e) {
            throw new OperatorException("One-way ANOVA on attribute '" + sample.getName()
                    + "' requires at least two groups with at least two examples each: " + e.getMessage(), e);
        }
    }
}
