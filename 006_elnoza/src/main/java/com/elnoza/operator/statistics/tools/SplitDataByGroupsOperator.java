package com.elnoza.operator.statistics.tools;

import com.elnoza.process.ports.metadata.CollectedPassThroughMDRule;
import com.elnoza.tools.ValueVector;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.metadata.OneToManyPassThroughRule;
import com.solrevex.operator.preprocessing.MaterializeDataInMemory;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This operator will split the data table by groups defined through one or more attributes. There
 * are two modus operandi: first, you do not define the number of groups to be expected in the data,
 * then the operator will deliver one data table per group it finds in the data. This group however
 * is defined through the combinations of values occurring in the selected attributes.
 * Second, you can fix the number of groups to be expected; the operator then throws an error if
 * more groups are found.
 * 
 */
public class SplitDataByGroupsOperator extends Operator {

    /**
     * Defines whether a fixed number of groups should be assumed. If false, number of groups may
     * differ from data set to data set.
     * 
     * @see SplitDataByGroupsOperator#PARAMETER_NUMBER_OF_GROUPS
     */
    public static final String          PARAMETER_FIXED_GROUP_NUMBER = "exact_number_of_groups";

    /**
     * The number of groups to expect in the data.
     * 
     * @see SplitDataByGroupsOperator#PARAMETER_FIXED_GROUP_NUMBER
     */
    public static final String          PARAMETER_NUMBER_OF_GROUPS = "number_of_groups";

    private final InputPort             exampleSetInput            = getInputPorts().createPort("example set input");
    private OutputPortExtender          groupDataExtender          = new OutputPortExtender("grouped data", getOutputPorts());
    private final OutputPort            collectionOutput           = getOutputPorts().createPort("collection of grouped data");

    private final AttributeSubsetSelector attributeSubsetSelector  = new AttributeSubsetSelector(this, exampleSetInput);

    public SplitDataByGroupsOperator(OperatorDescription description) {
        super(description);
        groupDataExtender.start();

        getTransformer().addRule(new CollectedPassThroughMDRule(exampleSetInput, collectionOutput));
        getTransformer().addRule(new OneToManyPassThroughRule(exampleSetInput, groupDataExtender.getManagedPorts()));
    }

    public void doWork() throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        boolean isRestrictingNumberOfGroups = getParameterAsBoolean(PARAMETER_FIXED_GROUP_NUMBER);
        // This stays 0 when the count is not restricted. In that case it is only read after
        // isRestrictingNumberOfGroups has been checked.
        int numberOfGroups = 0;
        if (isRestrictingNumberOfGroups) {
            numberOfGroups = getParameterAsInt(PARAMETER_NUMBER_OF_GROUPS);
        }

        Set<Attribute> groupingAttributes = attributeSubsetSelector.getAttributeSubset(set, false);
        // There is one group index per example, stored in iteration order.
        int[] groupAssignment = new int[set.size()];
        HashMap<ValueVector, Integer> groupValueIndexMap = new HashMap<>();
        Integer groupIndex;
        int i = 0;
        for (Example example : set) {
            // Examples with equal value combinations over the grouping attributes must produce
            // equal keys so they share one group.
            ValueVector groupingValues = new ValueVector(example, groupingAttributes);
            groupIndex = groupValueIndexMap.get(groupingValues);
            if (groupIndex == null) {
                // Indexes are handed out in order of first appearance. Values A, B, A, C give
                // assignments 0, 1, 0, 2.
                groupIndex = groupValueIndexMap.size();
                groupValueIndexMap.put(groupingValues, groupIndex);
                // The check runs as soon as a new group appears. With number_of_groups = 2, the
                // third distinct combination throws before the rest of the data is read. Finding
                // fewer groups than expected does not throw.
                if (isRestrictingNumberOfGroups && groupIndex >= numberOfGroups) {
                    // assumption was not fulfilled
                    throw new UserError(this, "statistics.4");
                }
            }
            groupAssignment[i] = groupIndex;
            i++;
        }

        Partition partition;
        if (isRestrictingNumberOfGroups) {
            // When fewer groups are found, the remaining subsets stay empty. The collection size
            // and port count then still equal number_of_groups.
            partition = new Partition(groupAssignment, numberOfGroups);
        } else {
            // Empty input gives zero groups, which results in an empty collection and no grouped
            // ports.
            partition = new Partition(groupAssignment, groupValueIndexMap.size());
        }
        SplittedExampleSet groupedSet = new SplittedExampleSet(set, partition);
        List<ExampleSet> sets = new LinkedList<ExampleSet>();
        for (i = 0; i < partition.getNumberOfSubsets(); i++) {
            groupedSet.selectSingleSubset(i);
            // Each subset is copied into memory because groupedSet changes its selection on every
            // iteration. Without the copy, every entry would reflect the last selection.
            sets.add(MaterializeDataInMemory.materializeExampleSet(groupedSet, 0));
        }
        collectionOutput.deliver(new IOObjectCollection<ExampleSet>(sets));
        // Sets go to ports in group index order, which is the order in which value combinations
        // first appear.
        groupDataExtender.deliver(sets);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(attributeSubsetSelector.getParameterTypes());

        ParameterType type;

        type = new ParameterTypeBoolean(PARAMETER_FIXED_GROUP_NUMBER,
                "If checked,  the operator will test, whether there is a specific number of groups and throw an error otherwise. "
                        + "This ensures that you can expect a specific number of ports or collection size.",
                false, false);
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_NUMBER_OF_GROUPS,
                "This is the number of groups that will be found in the data. Each group will get one example set in the output.", 1,
                Integer.MAX_VALUE, true);
        type.setExpert(false);
        // The group count is only shown, and only read, while the fixed-number flag is checked.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_FIXED_GROUP_NUMBER, true, true));

        types.add(type);
        return types;
    }
}
