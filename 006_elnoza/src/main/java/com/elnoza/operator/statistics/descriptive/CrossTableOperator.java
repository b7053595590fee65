/*
 * Counts how often each pair of values of two nominal attributes occurs together, optionally
 * weighted, and returns the counts as a new example set whose rows are the sorted values of the
 * first attribute and whose columns are the sorted values of the second. doWork reads the input
 * and, using the license flag computed by LicensedOperator, rejects unlicensed inputs above 1000
 * examples; it then checks both attributes, sums cell weights in one pass, builds the column
 * layout, and writes one row per first-attribute value plus an optional totals row. The input set
 * is passed on unchanged, and the constructor registers fixed metadata for the table port.
 */
package com.elnoza.operator.statistics.descriptive;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.tools.Weight;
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
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Pair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * This operator creates a cross table from two nominal attributes.
 */
public class CrossTableOperator extends LicensedOperator {

    /**
     * Name of the last column and label of the extra last row, both present only when totals are
     * generated.
     */
    private static final String ATTRIBUTE_TOTAL = "total";
    /**
     * The B value is appended when attribute names are not included, so value x gives column
     * b_value_x.
     */
    private static final String ATTRIBUTE_B_VALUE_PREFIX = "b_value_";
    private static final String ATTRIBUTE_A_COLUMN = "values_of_a";

    public static final String PARAMETER_GROUP_A = "group_attribute_a";
    public static final String PARAMETER_GROUP_B = "group_attribute_b";
    public static final String PARAMETER_USE_WEIGHTS = "use_weights";
    public static final String PARAMETER_GENERATE_TOTALS = "generate_totals";
    public static final String PARAMETER_RELATIVE_TOTAL_COUNTS = "show_relative_total_counts";
    public static final String PARAMETER_RELATIVE_COUNTS = "show_relative_counts";
    public static final String PARAMETER_INCLUDE_ATTRIBUTE_NAMES = "include_attribute_names";

    private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
    private final OutputPort crossTableOutput = getOutputPorts().createPort("cross table output");
    private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

    /**
     * This operator creates a cross table from two nominal attributes.
     */
    public CrossTableOperator(OperatorDescription description) {
        super(description);
        // Both preconditions tie the input port to a nominal type for the attribute named by each
        // group parameter, matching the runtime checks in doWork.
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_GROUP_A, Ontology.NOMINAL));
        exampleSetInput.addPrecondition(new AttributeParameterPrecondition(exampleSetInput, this, PARAMETER_GROUP_B, Ontology.NOMINAL));
        // The real columns depend on the data, so this metadata uses one placeholder column for
        // the B values; it is built once from the parameter values readable here, with a and b as
        // names while no attributes are selected.
        ExampleSetMetaData metaData;
        if (getParameterAsBoolean(CrossTableOperator.PARAMETER_INCLUDE_ATTRIBUTE_NAMES)) {
            String groupAName = "a";
            String groupBName = "b";
            try {
                groupAName = getParameterAsString(CrossTableOperator.PARAMETER_GROUP_A);
                groupBName = getParameterAsString(CrossTableOperator.PARAMETER_GROUP_B);
            } catch (UndefinedParameterError e) {
                // keep the default names if the attributes are not selected yet
            }
            // With totals the placeholder gets a third numeric column named total, matching the
            // last column doWork appends.
            if (getParameterAsBoolean(PARAMETER_GENERATE_TOTALS)) {
                metaData = new ExampleSetCreator(new String[] { "values_of_" + groupAName, groupBName + "_value", ATTRIBUTE_TOTAL },
                        new int[] { Ontology.POLYNOMINAL, Ontology.NUMERICAL, Ontology.NUMERICAL }).getMetaData();

            } else {
                metaData = new ExampleSetCreator(new String[] { "values_of_" + groupAName, groupBName + "_values" },
                        new int[] { Ontology.POLYNOMINAL, Ontology.NUMERICAL }).getMetaData();
            }
        } else {
            if (getParameterAsBoolean(PARAMETER_GENERATE_TOTALS)) {
                metaData = new ExampleSetCreator(new String[] { ATTRIBUTE_A_COLUMN, CrossTableOperator.ATTRIBUTE_B_VALUE_PREFIX + "value", CrossTableOperator.ATTRIBUTE_TOTAL },
                        new int[] { Ontology.POLYNOMINAL, Ontology.NUMERICAL, Ontology.NUMERICAL }).getMetaData();

            } else {
                metaData = new ExampleSetCreator(new String[] { ATTRIBUTE_A_COLUMN, CrossTableOperator.ATTRIBUTE_B_VALUE_PREFIX + "value" },
                        new int[] { Ontology.POLYNOMINAL, Ontology.NUMERICAL }).getMetaData();

            }
        }
        metaData.attributesAreSubset();
        // The fixed metadata goes to the cross table port, while the input set's metadata passes
        // straight through to the second output.
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(crossTableOutput, metaData));
        getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);

        // Unlicensed runs fail for inputs of more than 1000 examples rather than producing a
        // partial table.
        if (!isLicensed) {
            if (set.size() > 1000 ) throw new UserError(this, "statistics.license_exceeded_data_size", 1000);
        }
        
        boolean generateTotals = getParameterAsBoolean(PARAMETER_GENERATE_TOTALS);
        boolean generateRelativeTotals = getParameterAsBoolean(PARAMETER_RELATIVE_TOTAL_COUNTS);
        String groupAAttributeName = getParameterAsString(PARAMETER_GROUP_A);
        String groupBAttributeName = getParameterAsString(PARAMETER_GROUP_B);
        Attribute groupAAttribute = set.getAttributes().get(groupAAttributeName);
        Attribute groupBAttribute = set.getAttributes().get(groupBAttributeName);

        boolean useWeights = getParameterAsBoolean(PARAMETER_USE_WEIGHTS);
        boolean useRelativeWeight = getParameterAsBoolean(PARAMETER_RELATIVE_COUNTS);
        Attribute weightAttribute = set.getAttributes().getWeight();
        // Without a weight attribute in the set, weighting is switched off and every example
        // counts as 1.
        if (weightAttribute == null) {
            useWeights = false;
        }

        // Each attribute is checked for presence before its type, so a missing attribute reports
        // the lookup error and never reaches the nominal check.
        if (groupAAttribute == null)
            throw new UserError(this, 160, groupAAttributeName);
        if (!groupAAttribute.isNominal()) {
            throw new UserError(this, "statistics.1", groupAAttributeName, getName(), PARAMETER_GROUP_A);
        }
        if (groupBAttribute == null)
            throw new UserError(this, 160, groupBAttributeName);
        if (!groupBAttribute.isNominal()) {
            throw new UserError(this, "statistics.1", groupBAttributeName, getName(), PARAMETER_GROUP_B);
        }

        // crossWeights maps each observed (A, B) pair to its summed weight; the TreeSets collect
        // distinct values in natural String order, which fixes the row and column order. hashPair
        // is a reusable mutable lookup key.
        HashMap<Pair<String, String>, Weight> crossWeights = new HashMap<>();
        TreeSet<String> groupAValues = new TreeSet<>();
        TreeSet<String> groupBValues = new TreeSet<>();
        Pair<String, String> hashPair = new Pair<>(null, null);
        double totalWeight = 0;
        for (Example example : set) {
            String nominalValueA = example.getNominalValue(groupAAttribute);
            String nominalValueB = example.getNominalValue(groupBAttribute);
            double weight = 1;
            if (useWeights) {
                weight = example.getValue(weightAttribute);
            }
            // totalWeight divides every relative value later; 10 unweighted examples give 10, so a
            // cell weight of 3 shows as 0.3.
            totalWeight += weight;
            groupAValues.add(nominalValueA);
            groupBValues.add(nominalValueB);
            hashPair.setFirst(nominalValueA);
            hashPair.setSecond(nominalValueB);
            // A fresh Pair is stored because hashPair is overwritten by the next example, and
            // storing it would change a key already in the map. The lookup relies on Pair equality
            // by its two values.
            Weight crossWeight = crossWeights.get(hashPair);
            if (crossWeight == null) {
                crossWeight = new Weight();
                Pair<String, String> crossPair = new Pair<>(nominalValueA, nominalValueB);
                crossWeights.put(crossPair, crossWeight);
            }
            crossWeight.weight += weight;

        }
        // One column for the A values, one per distinct B value, and one more for totals; B values
        // x and y with totals give 4 columns.
        String[] attributeNames = new String[1 + groupBValues.size() + (generateTotals ? 1 : 0)];
        int[] attributeTypes = new int[1 + groupBValues.size() + (generateTotals ? 1 : 0)];
        attributeTypes[0] = Ontology.POLYNOMINAL;
        if (getParameterAsBoolean(CrossTableOperator.PARAMETER_INCLUDE_ATTRIBUTE_NAMES)) {
            attributeNames[0] = "values_of_" + groupAAttributeName;
            Iterator<String> groupBValueIterator = groupBValues.iterator();
            // With totals the loop stops one slot early, leaving the last slot for the total
            // column, so the iterator yields exactly one name per B value.
            for (int i = 1; i < attributeNames.length - (generateTotals ? 1 : 0); i++) {
                attributeNames[i] = groupBAttributeName + "_" + groupBValueIterator.next();
                // && binds tighter than ||, so relative totals force REAL cells only when totals
                // are also generated; plain unweighted counts stay INTEGER.
                if (useWeights || useRelativeWeight || generateTotals && generateRelativeTotals) {
                    attributeTypes[i] = Ontology.REAL;
                } else {
                    attributeTypes[i] = Ontology.INTEGER;
                }

            }
        } else {
            attributeNames[0] = CrossTableOperator.ATTRIBUTE_A_COLUMN;
            Iterator<String> groupBValueIterator = groupBValues.iterator();
            for (int i = 1; i < attributeNames.length - (generateTotals ? 1 : 0); i++) {
                attributeNames[i] = CrossTableOperator.ATTRIBUTE_B_VALUE_PREFIX + groupBValueIterator.next();
                if (useWeights || useRelativeWeight || generateTotals && generateRelativeTotals) {
                    attributeTypes[i] = Ontology.REAL;
                } else {
                    attributeTypes[i] = Ontology.INTEGER;
                }

            }
        }
        if (generateTotals) {
            attributeNames[attributeNames.length - 1] = CrossTableOperator.ATTRIBUTE_TOTAL;
            // The total column is REAL when weighted or shown as fractions; relative cell counts
            // alone leave it INTEGER, since row sums stay absolute.
            if (useWeights || generateRelativeTotals) {
                attributeTypes[attributeNames.length - 1] = Ontology.REAL;
            } else {
                attributeTypes[attributeNames.length - 1] = Ontology.INTEGER;
            }
        }
        ExampleSetCreator result = new ExampleSetCreator(attributeNames, attributeTypes);

        // Column sums exist only with totals, and every B value starts at zero so each column has
        // an entry to add to.
        HashMap<String, Weight> columnWeightSums = null;
        if (generateTotals) {
            columnWeightSums = new HashMap<>();
            for (String valueB : groupBValues) {
                columnWeightSums.put(valueB, new Weight());
            }
        }

        // Rows follow the sorted A values; hashPair keeps this row's A value while the inner loop
        // changes only the B value.
        for (String valueA : groupAValues) {
            hashPair.setFirst(valueA);

            result.setValue(attributeNames[0], valueA);
            int i = 1;
            double rowWeightSum = 0;

            for (String valueB : groupBValues) {
                hashPair.setSecond(valueB);
                Weight crossWeight = crossWeights.get(hashPair);

                // Combinations never observed are written as 0.0 in both absolute and relative
                // mode.
                if (crossWeight == null) {
                    result.setValue(attributeNames[i], 0.0);
                } else {
                    // If all weights sum to zero, double division here yields NaN or infinity.
                    if (useRelativeWeight) {
                        result.setValue(attributeNames[i], crossWeight.weight / totalWeight);
                    } else {
                        result.setValue(attributeNames[i], crossWeight.weight);
                    }
                    // The row sum always adds the absolute weight, even when cells show fractions,
                    // so only the relative totals flag scales the total column.
                    rowWeightSum += crossWeight.weight;
                }
                if (generateTotals && crossWeight != null) {
                    columnWeightSums.get(valueB).weight += crossWeight.weight;
                }
                i++;
            }
            // Row weights 2 and 1 out of a total of 10 give 3, or 0.3 with relative totals.
            if (generateTotals) {
                if (generateRelativeTotals) {
                    result.setValue(ATTRIBUTE_TOTAL, rowWeightSum / totalWeight);
                } else {
                    result.setValue(ATTRIBUTE_TOTAL, rowWeightSum);
                }
            }
            result.commit();
        }
        // The extra row labelled total holds each column's sum, and its last cell is the grand
        // total: 1.0 as a fraction, otherwise totalWeight. With an empty input this row is the
        // only one written.
        if (generateTotals) {
            result.setValue(attributeNames[0], "total");
            int i = 1;
            for (String valueB : groupBValues) {
                Weight columnWeightSum = columnWeightSums.get(valueB);
                if (columnWeightSum == null) {
                    result.setValue(attributeNames[i], 0.0);
                } else {
                    if (generateRelativeTotals) {
                        result.setValue(attributeNames[i], columnWeightSum.weight / totalWeight);
                    } else {
                        result.setValue(attributeNames[i], columnWeightSum.weight);
                    }
                }
                i++;
            }
            if (generateRelativeTotals) {
                result.setValue(ATTRIBUTE_TOTAL, 1.0);
            } else {
                result.setValue(ATTRIBUTE_TOTAL, totalWeight);
            }
            result.commit();
        }
        // The input set is delivered unchanged next to the finished cross table.
        exampleSetOutput.deliver(set);
        crossTableOutput.deliver(result.finish());
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The group parameters are tied to the input port and the NOMINAL type; the super call has
        // already added the license activation parameter when no valid license is found.
        ParameterType type = new ParameterTypeAttribute(PARAMETER_GROUP_A, "Select the first grouping attribute for generating the cross table. The values of this attribute will form the rows of the cross table.", exampleSetInput, false, Ontology.NOMINAL);
        types.add(type);
        type = new ParameterTypeAttribute(PARAMETER_GROUP_B, "Select the second grouping attribute for generating the cross table. The values of this attribute will form the columns of the cross table.", exampleSetInput, false, Ontology.NOMINAL);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_INCLUDE_ATTRIBUTE_NAMES, "Specifies whether the resulting columns should contain the names of the selected attributes. For easier automation in loops, disable this.", true, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_RELATIVE_COUNTS, "Specifies whether instead of the total number, the cross table just contains the relative fraction.", false, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_USE_WEIGHTS, "Specifies whether rows should be counted with their weight or just having all an equal weight of 1.", false, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_GENERATE_TOTALS, "Specifies whether totals of rows and columns should be included in the result table.", false, false);
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_RELATIVE_TOTAL_COUNTS, "Specifies whether totals of rows and columns should be shown as relative fraction.", false, false);
        // The relative totals option is made dependent on both the relative counts and the
        // generate totals parameters through two conditions.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_RELATIVE_COUNTS, false, true));
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_GENERATE_TOTALS, false, true));
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // LicensedOperator uses this product's name both for the license flag passed to doWork and
        // for deciding whether to offer the activation parameter.
        return PluginInitStatisticsExtension.PRODUCT_INFORMATION;
    }

}
