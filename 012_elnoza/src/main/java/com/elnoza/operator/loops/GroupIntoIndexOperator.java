/*
 * Splits an example set into groups by the values of the selected attributes and delivers them as
 * an IndexedIOObjectsCollection. doWork builds a key from each row, numbers the distinct keys in
 * the order they first appear, and records each row's group number in a partition array. It then
 * gives every group its own view of a SplittedExampleSet built from that partition and stores the
 * view under the group's key.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.operator.LicensedOperator;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups an example set by the values of the selected attributes into an
 * {@link IndexedIOObjectsCollection} for Loop over Index and Select Indexed Object: the index
 * columns are those attributes with their value types, and each entry holds the examples of one
 * group, in the order the groups first occur.
 */
public class GroupIntoIndexOperator extends LicensedOperator {

    private final InputPort exampleSetInputPort = getInputPorts().createPort("example set", ExampleSet.class);
    private final OutputPort indexOutputPort = getOutputPorts().createPort("indexed object");
    /**
     * Reads the available attributes from the example set port and contributes the attribute
     * filter parameters added in getParameterTypes.
     */
    private final AttributeSubsetSelector groupAttributesSubsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);

    public GroupIntoIndexOperator(OperatorDescription description) {
        super(description);
        // Declares the output type for design-time checks before any data has been seen.
        getTransformer().addGenerationRule(indexOutputPort, IndexedIOObjectsCollection.class);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
        Attribute[] groupAttributes = groupAttributesSubsetSelector.getAttributeSubset(set, false).toArray(new Attribute[0]);
        if (groupAttributes.length == 0) {
            // grouping needs at least one column
            throw new UserError(this, 153, Integer.valueOf(1), Integer.valueOf(0));
        }
        // The selected attributes, with their value types, become the index columns of the result.
        String[] names = new String[groupAttributes.length];
        int[] types = new int[groupAttributes.length];
        for (int i = 0; i < groupAttributes.length; i++) {
            names[i] = groupAttributes[i].getName();
            types[i] = groupAttributes[i].getValueType();
        }

        // The group number of each example; groups are numbered as they first occur.
        Map<IndexedIOObjectKey, Integer> groups = new LinkedHashMap<>();
        // One group number per row, read by the Partition below.
        int[] partition = new int[set.size()];
        for (int row = 0; row < set.size(); row++) {
            Example example = set.getExample(row);
            String[] nominalValues = new String[groupAttributes.length];
            // For each column only one of the two arrays is filled, and the key ignores the other.
            // A missing numerical value is NaN, and all such rows fall into one group.
            double[] numericalValues = new double[groupAttributes.length];
            for (int i = 0; i < groupAttributes.length; i++) {
                // A nominal column keys by its value, any other (numerical or date) by the number.
                if (groupAttributes[i].isNominal()) {
                    nominalValues[i] = example.getNominalValue(groupAttributes[i]);
                } else {
                    numericalValues[i] = example.getValue(groupAttributes[i]);
                }
            }
            // computeIfAbsent asks for the size before it inserts, so the first new key gets 0 and
            // the next gets 1. Rows a, b, a give the partition {0, 1, 0}, with a in group 0 and b
            // in group 1.
            partition[row] = groups.computeIfAbsent(new IndexedIOObjectKey(nominalValues, numericalValues), key -> groups.size());
        }

        IndexedIOObjectsCollection index = new IndexedIOObjectsCollection(names, types);
        // The number of partitions equals the number of distinct keys, so each group number from 0
        // up to that count has its own subset.
        SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, groups.size()));
        for (Map.Entry<IndexedIOObjectKey, Integer> group : groups.entrySet()) {
            // Each group gets its own copy of the split view, so selecting one group's subset does
            // not change the views stored for the others.
            SplittedExampleSet groupSet = new SplittedExampleSet(splittedSet);
            groupSet.selectSingleSubset(group.getValue());
            index.put(group.getKey(), groupSet);
        }
        indexOutputPort.deliver(index);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Keeps the parameters of the superclass and adds those of the attribute selector.
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(groupAttributesSubsetSelector.getParameterTypes());
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
