/*
 * Computes, for each selected binominal attribute, the odds ratio between that attribute and a
 * binominal target, both judged by one shared positive value, plus the log ratio, the standard
 * error of the log and a 95% confidence interval. The constructor registers design-time
 * preconditions and fixed output metadata. doWork validates the parameters, builds a weighted
 * four-cell contingency table per attribute in a single pass over the rows, then writes one result
 * row per attribute. The input set is delivered unchanged on a second port, and runs without a
 * license are capped at 500 rows.
 */
package com.elnoza.operator.statistics.descriptive.ratio;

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
import com.solrevex.operator.ports.metadata.AttributeParameterPrecondition;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.List;
import java.util.Set;

/**
 * doWork receives an isLicensed flag; here the flag only gates the row-count limit.
 */
public class OddsRatioOperator extends LicensedOperator {

    /**
     * Column names of the result table. ATTRIBUTE_STANDARD_ERROR receives the standard error of
     * the log odds ratio, not of the ratio itself.
     */
    private static final String ATTRIBUTE_ATTRIBUTE_NAME = "Attribute";
    private static final String ATTRIBUTE_ODDS_RATIO = "OddsRatio";
    private static final String ATTRIBUTE_LOG_ODDS_RATIO = "LogOddsRatio";
    private static final String ATTRIBUTE_STANDARD_ERROR = "StandardErrorLogOddsRatio";
    private static final String ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL = "UpperConfidenceInterval";
    private static final String ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL = "LowerConfidenceInterval";

    /**
     * Parameter keys read in doWork and declared in getParameterTypes.
     */
    public static final String PARAMETER_TARGET_ATTRIBUTE = "target_attribute";
    public static final String PARAMETER_USE_WEIGHTS = "use_weights";
    public static final String PARAMETER_POSITIVE_VALUE = "positive_value";

    private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
    private final OutputPort ratioOutput = getOutputPorts().createPort("ratio table output");
    private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

    /**
     * Offers only binominal attributes for selection; the same selector supplies a design-time
     * precondition and its own parameter types.
     */
    private AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInput, Ontology.BINOMINAL);
    /**
     * Used only for the metadata rule in the constructor, while doWork builds its own creator with
     * the same names and types. Both lists must be edited together, or the declared metadata will
     * no longer match the delivered table.
     */
    private ExampleSetCreator exampleSetCreator = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE_NAME, ATTRIBUTE_ODDS_RATIO, ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL,
            ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, ATTRIBUTE_LOG_ODDS_RATIO, ATTRIBUTE_STANDARD_ERROR },
            new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL });

    public OddsRatioOperator(OperatorDescription description) {
        super(description);

        // Design-time check that the target parameter names a binominal attribute in the incoming
        // metadata, plus the selector's own precondition on the chosen subset.
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_TARGET_ATTRIBUTE, Ontology.BINOMINAL));
        exampleSetInput.addPrecondition(subsetSelector.makePrecondition());

        // Declares the result columns before execution so downstream operators can see them; the
        // input set's metadata flows straight to the second output.
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(ratioOutput, exampleSetCreator.getMetaData()));
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        // Without a license, an input of more than 500 rows is rejected before any parameter is
        // read.
        if (!isLicensed && set.size() > 500) {
            throw new UserError(this, "statistics.license_exceeded_data_size", new Object[] { 500 });
        }

        String positiveValue = getParameterAsString(PARAMETER_POSITIVE_VALUE);
        String targetAttributeName = getParameterAsString(PARAMETER_TARGET_ATTRIBUTE);
        // May be null when the name is absent; that case is caught by the checks below.
        Attribute targetAttribute = set.getAttributes().get(targetAttributeName);
        Set<Attribute> groupBAttributesSet = subsetSelector.getAttributeSubset(set, false);
        // Keeps the target from being paired with itself if it also lies inside the selection.
        groupBAttributesSet.remove(targetAttribute);
        boolean useWeights = getParameterAsBoolean(PARAMETER_USE_WEIGHTS);
        Attribute weightAttribute = set.getAttributes().getWeight();
        // With no weight attribute, use_weights is ignored and every row counts as 1.
        if (weightAttribute == null) {
            useWeights = false;
        }

        // checks
        if (targetAttribute == null) {
            throw new UserError(this, 160, new Object[] { targetAttributeName });
        }
        // The target must be binominal and contain positiveValue. Each selected attribute must
        // pass the same two checks, with the attribute selector reported as the offending
        // parameter for a wrong type.
        if (targetAttribute.getValueType() != Ontology.BINOMINAL) {
            throw new UserError(this, "statistics.6", new Object[] { targetAttributeName, getName(), PARAMETER_TARGET_ATTRIBUTE });
        }
        if (targetAttribute.getMapping().getIndex(positiveValue) == -1) {
            throw new UserError(this, "statistics.7", new Object[] { targetAttributeName, getName(), PARAMETER_POSITIVE_VALUE });
        }

        for (Attribute groupBAttribute : groupBAttributesSet) {
            if (groupBAttribute.getValueType() != Ontology.BINOMINAL) {
                throw new UserError(this, "statistics.6", new Object[] { groupBAttribute.getName(), getName(), "Attribute Selector" });
            }
            if (groupBAttribute.getMapping().getIndex(positiveValue) == -1) {
                throw new UserError(this, "statistics.7", new Object[] { groupBAttribute.getName(), getName(), PARAMETER_POSITIVE_VALUE });
            }
        }

        // Kept as a double so it can be compared directly with example.getValue in the counting
        // loop.
        double targetPositiveValueIndex = targetAttribute.getMapping().getIndex(positiveValue);
        Attribute[] groupBAttributes = new Attribute[groupBAttributesSet.size()];
        double[] groupBAttributesPositiveValueIndex = new double[groupBAttributesSet.size()];
        int i = 0;
        for (Attribute bAttribute : groupBAttributesSet) {
            groupBAttributes[i] = bAttribute;
            // The checks above guarantee that positiveValue exists in each mapping. Attributes may
            // map it to different indices, so one index is stored per attribute.
            groupBAttributesPositiveValueIndex[i] = bAttribute.getMapping().mapString(positiveValue);
            i++;
        }
        // Weighted sums for the four cells of each attribute: both positive, both negative, target
        // positive only, and attribute positive only.
        double[] positiveCoocurrenceWeights = new double[groupBAttributesSet.size()];
        double[] negativeCoocurrenceWeights = new double[groupBAttributesSet.size()];
        double[] onlyTargetPositiveWeights = new double[groupBAttributesSet.size()];
        double[] onlyTargetNegativeWeights = new double[groupBAttributesSet.size()];

        // build contingency table
        for (Example example : set) {
            // A missing target drops the row for every attribute. A missing attribute value drops
            // it only for that attribute, so cell totals can differ between attributes.
            if (Double.isNaN(example.getValue(targetAttribute))) {
                continue;
            }
            double weight = 1;
            if (useWeights) {
                weight = example.getValue(weightAttribute);
            }
            // Any value other than the positive index counts as negative.
            boolean targetIsPositive = example.getValue(targetAttribute) == targetPositiveValueIndex;

            for (i = 0; i < groupBAttributesSet.size(); i++) {
                if (Double.isNaN(example.getValue(groupBAttributes[i]))) {
                    continue;
                }
                boolean attributeIsPositive = example.getValue(groupBAttributes[i]) == groupBAttributesPositiveValueIndex[i];
                // For example, a row with a positive target and a negative attribute goes to
                // onlyTargetPositiveWeights. A row with a negative target and a positive attribute
                // falls through to the last branch, onlyTargetNegativeWeights.
                if (attributeIsPositive && targetIsPositive) {
                    positiveCoocurrenceWeights[i] += weight;
                } else if (!attributeIsPositive && !targetIsPositive) {
                    negativeCoocurrenceWeights[i] += weight;
                } else if (targetIsPositive && !attributeIsPositive) {
                    onlyTargetPositiveWeights[i] += weight;
                } else {
                    onlyTargetNegativeWeights[i] += weight;
                }
            }
        }

        // A fresh creator for this run, shadowing the field, which only supplies the constructor's
        // metadata.
        ExampleSetCreator exampleSetCreator = new ExampleSetCreator(new String[] { ATTRIBUTE_ATTRIBUTE_NAME, ATTRIBUTE_ODDS_RATIO, ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL,
                ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, ATTRIBUTE_LOG_ODDS_RATIO, ATTRIBUTE_STANDARD_ERROR },
                new int[] { Ontology.POLYNOMINAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL, Ontology.REAL });

        for (i = 0; i < groupBAttributesSet.size(); i++) {
            exampleSetCreator.setValue(ATTRIBUTE_ATTRIBUTE_NAME, groupBAttributes[i].getName());
            // With a = both positive, b = both negative, c = target only and d = attribute only,
            // this gives (a/c)/(d/b) = ab/(cd). For a=20, b=30, c=10, d=15 that is 2/0.5 = 4, with
            // log 1.386.
            double ratioTargetPositive = positiveCoocurrenceWeights[i] / onlyTargetPositiveWeights[i];
            double ratioTargetNegative = onlyTargetNegativeWeights[i] / negativeCoocurrenceWeights[i];

            double oddRatio = ratioTargetPositive / ratioTargetNegative;
            // Same example: sqrt(1/20 + 1/30 + 1/15 + 1/10) = sqrt(0.25) = 0.5. An empty cell
            // makes its reciprocal infinite, so Infinity or NaN flows into every numeric column
            // instead of raising an exception.
            double standardErrorLogRatio = Math.sqrt(1 / positiveCoocurrenceWeights[i] + 1 / negativeCoocurrenceWeights[i] + 1 / onlyTargetNegativeWeights[i] + 1
                    / onlyTargetPositiveWeights[i]);
            double logOddRatio = Math.log(oddRatio);
            exampleSetCreator.setValue(ATTRIBUTE_ODDS_RATIO, oddRatio);
            exampleSetCreator.setValue(ATTRIBUTE_LOG_ODDS_RATIO, logOddRatio);
            exampleSetCreator.setValue(ATTRIBUTE_STANDARD_ERROR, standardErrorLogRatio);

            // The interval is built on the log scale with the normal quantile 1.96, then
            // exponentiated. Here exp(1.386 ± 0.98) gives about 1.50 to 10.66.
            exampleSetCreator.setValue(ATTRIBUTE_UPPER_CONFIDENCE_INTERVAL, Math.exp(logOddRatio + 1.96 * standardErrorLogRatio));
            exampleSetCreator.setValue(ATTRIBUTE_LOWER_CONFIDENCE_INTERVAL, Math.exp(logOddRatio - 1.96 * standardErrorLogRatio));

            exampleSetCreator.commit();
        }

        exampleSetOutput.deliver(set);
        ratioOutput.deliver(exampleSetCreator.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Parameters follow the inherited ones in display order: target, selector options,
        // positive value, then use_weights.
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeAttribute(PARAMETER_TARGET_ATTRIBUTE,
                "Select the target attribute of the analysis. The odds ratios of all selected attributes will be calculated against this attribute. Note that all attributes need to be binominal with the same values for the positive event.",
                exampleSetInput, false, Ontology.BINOMINAL);

        types.add(type);
        types.addAll(subsetSelector.getParameterTypes());

        types.add(new ParameterTypeString(PARAMETER_POSITIVE_VALUE,
                "This is the value identifying that this example is positive in regards of observed property.", false));


        type = new ParameterTypeBoolean(PARAMETER_USE_WEIGHTS,
                "Specifies whether rows should be counted with their weight or just having all an equal weight of 1.", false, false);

        types.add(type);


        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }
}
