/*
 * Runs a one-sample T-Test of each chosen numerical attribute of the input example set against an
 * expected mean, writing one result row per attribute and mean pair. The pairs come from a
 * connected reference set when there is one, one pair per reference row, read from a nominal name
 * column and a numerical mean column. Otherwise they come from the expected means parameter list.
 * For each pair doWork collects the non-missing values, computes their mean, the t statistic and
 * the library's two-sided p value, then decides rejection against the confidence level. The input
 * set is passed through to its own output.
 */
package com.elnoza.operator.statistics.tests.mean;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.process.ports.metadata.PortConnectedPrecondition;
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
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.PortProvider;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.inference.TTest;

/**
 * A T-Test for the null hypothesis that the true mean is equal to a certain value
 *
 */
public class TTestExpectationOperator extends LicensedOperator {

    private static final String ATTRIBUTE_P_VALUE = "p_value";
    private static final String ATTRIBUTE_T_STATISTIC = "t_statistic";

    private static final String ATTRIBUTE_ATTRIBUTE = "attribute";
    private static final String ATTRIBUTE_EXPECTED_MEAN = "mean_expected";
    private static final String ATTRIBUTE_MEAN = "mean";

    private static final String ATTRIBUTE_NULL_HYPOTHESES_REJECTED = "null_hypothesis_rejected";
    public static final String PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE = "attribute_name_attribute";
    public static final String PARAMETER_EXPECTED_MEAN = "expected_mean";
    private static final String PARAMETER_EXPECTED_MEANS = "expected_means";

    private static final String PARAMETER_ATTRIBUTE_NAME = "attribute";
    private static final String PARAMETER_MEAN_ATTRIBUTE = "mean_attribute";

    private static final String PARAMETER_ONE_SIDED_TEST = "one_sided_test";
    private static final String PARAMETER_ALPHA = "confidence_level";

    /**
     * Used only for the statistics output's design-time metadata; its columns must stay in step
     * with the creator built in doWork.
     */
    private static final ExampleSetCreator RESULT_MD_CREATOR = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_EXPECTED_MEAN,
            ATTRIBUTE_MEAN, ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL,
                    Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });
    private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
    /**
     * Optional port: whether it is connected decides where the attribute and mean pairs come from,
     * both in doWork and in which parameters are shown.
     */
    private final InputPort referenceSetInput = getInputPorts().createPort("reference set input");
    private final OutputPort statisticsOutput = getOutputPorts().createPort("statistics");
    private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");


    public TTestExpectationOperator(OperatorDescription description) {
        super(description);
        // The checks on the two reference attribute parameters are wrapped so they apply only
        // while the reference port is connected.
        referenceSetInput.addPrecondition(new PortConnectedPrecondition(referenceSetInput, new AttributeParameterPrecondition(referenceSetInput, this,
                PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE), referenceSetInput, true));
        referenceSetInput.addPrecondition(new PortConnectedPrecondition(referenceSetInput, new AttributeParameterPrecondition(referenceSetInput, this,
                PARAMETER_MEAN_ATTRIBUTE), referenceSetInput, true));
        exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput));
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(statisticsOutput, RESULT_MD_CREATOR.getMetaData()));
        // At design time the example set output carries the input's metadata unchanged.
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
    }


    @Override
    public void doWork(boolean isLicensed) throws OperatorException {

        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        // Unlicensed runs are limited to 150 examples in the tested set, and the reference set is
        // not counted.
        if (!isLicensed && set.size() > 150) {
            throw new UserError(this, "statistics.license_exceeded_data_size", 150);
        }
        boolean oneSided = getParameterAsBoolean(PARAMETER_ONE_SIDED_TEST);
        double alpha = getParameterAsDouble(PARAMETER_ALPHA);

        // the library test is two sided, so a one sided test uses twice the significance level
        if (oneSided)
            alpha *= 2;

        Attribute[] attributes;
        double[] means;

        // A connected reference set takes precedence, and the expected means list is ignored in
        // that case.
        if (referenceSetInput.isConnected()) {
            ExampleSet referenceSet = referenceSetInput.getData(ExampleSet.class);
            Attribute attributeNameAttribute = referenceSet.getAttributes().get(getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE));
            Attribute meanAttribute = referenceSet.getAttributes().get(getParameterAsString(PARAMETER_MEAN_ATTRIBUTE));
            if (attributeNameAttribute == null)
                throw new UserError(this, 160, getParameterAsString(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE));
            if (!attributeNameAttribute.isNominal())
                throw new UserError(this, "error.statistics.1", attributeNameAttribute.getName(), TTestExpectationOperator.this.getName(),
                        "attribute name attribute");
            if (meanAttribute == null)
                throw new UserError(this, 160, getParameterAsString(PARAMETER_MEAN_ATTRIBUTE));
            if (!meanAttribute.isNumerical())
                throw new UserError(this, "error.statistics.2", meanAttribute.getName(), TTestExpectationOperator.this.getName(), "mean attribute");

            // attributes and means are parallel arrays with one slot per reference row, so a name
            // listed in several rows is tested once per row.
            attributes = new Attribute[referenceSet.size()];
            means = new double[referenceSet.size()];
            int i = 0;
            for (Example example : referenceSet) {
                double mean = example.getValue(meanAttribute);
                // The name read from the reference row is looked up in the input set; if it is
                // missing or not numerical, the whole run fails.
                String attributeName = example.getNominalValue(attributeNameAttribute);
                Attribute attribute = set.getAttributes().get(attributeName);
                if (attribute == null)
                    throw new UserError(this, 113, attributeName);
                if (!attribute.isNumerical())
                    throw new UserError(this, 144, attributeName, TTestExpectationOperator.this.getName());

                means[i] = mean;
                attributes[i] = attribute;

                i++;
            }
        } else {
            // Each entry holds the attribute name at index 0 and the expected mean, as text, at
            // index 1.
            List<String[]> attributeMeans = getParameterList(PARAMETER_EXPECTED_MEANS);
            attributes = new Attribute[attributeMeans.size()];
            means = new double[attributeMeans.size()];

            int i = 0;
            for (String[] attributeMean : attributeMeans) {
                double mean = Double.parseDouble(attributeMean[1]);
                Attribute attribute = set.getAttributes().get(attributeMean[0]);
                if (attribute == null)
                    throw new UserError(this, 160, attributeMean[0]);
                if (!attribute.isNumerical())
                    throw new UserError(this, 144, attributeMean[0], TTestExpectationOperator.this.getName());
                means[i] = mean;
                attributes[i] = attribute;

                i++;
            }
        }



        ExampleSetCreator result = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE, ATTRIBUTE_EXPECTED_MEAN, ATTRIBUTE_MEAN,
                ATTRIBUTE_T_STATISTIC, ATTRIBUTE_P_VALUE, ATTRIBUTE_NULL_HYPOTHESES_REJECTED }, new int[] { Ontology.POLYNOMINAL, Ontology.REAL,
                        Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.BINOMINAL });

        // attributeIndex walks the means array in step with the attributes being tested.
        int attributeIndex = 0;
        for (Attribute attribute : attributes) {

            double sum = 0;
            // The array is sized for every example, then trimmed to the i values kept. Example:
            // values 2, missing, 4 give i = 2, sum 6, mean 3 and the array [2, 4].
            double[] values = new double[set.size()];
            int i = 0;
            // Missing values are skipped, so i counts only the values actually used.
            for (Example example : set) {
                double value = example.getValue(attribute);
                if (!Double.isNaN(value)) {
                    values[i] = value;
                    sum += value;
                    i++;
                }
            }
            values = Arrays.copyOf(values, i);
            // Without any value the mean is NaN.
            double mean = sum / i;

            // The library test needs at least two values, throwing otherwise.
            TTest test = new TTest();

            // t is the kept values' mean minus the expected mean, divided by the standard error
            // s/√n; tTest gives the matching two-sided p value.
            double t = test.t(means[attributeIndex], values);
            double pValue = test.tTest(means[attributeIndex], values);
            // Rejection uses the two-sided p value against the possibly doubled alpha, and the
            // halving below only changes the reported p value. Example: one-sided, alpha 0.05,
            // two-sided p 0.08, so 0.08 < 0.1 rejects and 0.04 is reported.
            boolean nullHypothesisRejected = pValue < alpha;
            if (oneSided)
                pValue /= 2;

            result.setValue(ATTRIBUTE_EXPECTED_MEAN, means[attributeIndex]);
            result.setValue(ATTRIBUTE_MEAN, mean);
            result.setValue(ATTRIBUTE_ATTRIBUTE, attribute.getName());
            result.setValue(ATTRIBUTE_P_VALUE, pValue);
            result.setValue(ATTRIBUTE_T_STATISTIC, t);
            result.setValue(ATTRIBUTE_NULL_HYPOTHESES_REJECTED, nullHypothesisRejected);
            result.commit();

            attributeIndex++;
        }

        // The tested set is delivered as the same object that was received.
        exampleSetOutput.deliver(set);
        statisticsOutput.deliver(result.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Gives the parameter conditions access to the reference port, so the shown parameters
        // follow its connection state.
        PortProvider portProvider = new PortProvider() {
            @Override
            public Port getPort() {
                return referenceSetInput;
            }
        };

        ParameterCondition isConnectedCondition = new PortConnectedCondition(this, portProvider, false, true);
        ParameterCondition isNotConnectedCondition = new PortConnectedCondition(this, portProvider, false, false);

        // Each list entry pairs a numerical attribute of the example set input with an expected
        // mean; doWork reads these back as a name and number text.
        ParameterType type = new ParameterTypeList(PARAMETER_EXPECTED_MEANS, "The values of the expected mean of the selected attributes.",
                new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME, "The attribute for which the mean should be used.", exampleSetInput,
                        Ontology.NUMERICAL), new ParameterTypeDouble(PARAMETER_EXPECTED_MEAN,
                                "The expected mean for the selected attribute.", -Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, true),
                false);
        // The list applies only while the reference port is unconnected, and the two reference
        // attribute parameters below apply only while it is connected.
        type.registerDependencyCondition(isNotConnectedCondition);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE_NAME_ATTRIBUTE,
                "Take the names of attributes that should be tested from this attribute of the reference set.", referenceSetInput,
                Ontology.NOMINAL);
        type.registerDependencyCondition(isConnectedCondition);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_MEAN_ATTRIBUTE,
                "Take the assumed means of attributes from this attribute of the reference set.", referenceSetInput,
                Ontology.NUMERICAL);
        type.registerDependencyCondition(isConnectedCondition);
        types.add(type);

        // Range from 0 to 1, default 0.05; one-sided tests compare the two-sided p-value with twice this value.
        types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
                "Performs a T-Test evaluating the null hypothesis that the mean of the population from which example set is drawn equals the specified means. Returns true iff the null hypothesis can be rejected with confidence 1 - alpha.",
                0, 1, 0.05, false));

        // Off by default, which gives a two-sided test.
        types.add(new ParameterTypeBoolean(PARAMETER_ONE_SIDED_TEST,
                "If checked, a one sided T-Test will be performed instead of a two sided one.", false, false));
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }
}
