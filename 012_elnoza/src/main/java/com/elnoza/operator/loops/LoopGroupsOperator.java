/*
 * Runs the inner subprocess once for each group of examples that share identical values in the
 * chosen grouping attributes. doWork sorts the input by those attributes and scans it once to find
 * where each run of equal values ends. It turns those boundaries into a partition and passes a
 * SplittedExampleSet to either a sequential loop or a set of tasks that run on cloned operators.
 * When macros are enabled, one string per grouping attribute is recorded for each group and set as
 * macros before that group's iteration. Both loops deliver a group through performBatch and
 * collect the outputs after every iteration.
 */
package com.elnoza.operator.loops;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Tools;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopGroupsOperator extends ParallelLoopingOperatorChain {

    /**
     * Both loop methods re-read this parameter from the operator instead of taking the
     * extractMacros value, so it must agree with what doWork saw when it filled the macro list.
     */
    public static final String PARAMETER_DEFINE_GROUP_MACROS = "define_group_macros";
    /**
     * Date pattern used only when a date-time grouping value is turned into a macro string.
     */
    public static final String PARAMETER_DATE_FORMAT = "date_format";
    /**
     * Source of the example set that gets split into groups.
     */
    private final InputPort exampleSetInputPort = getInputPorts().createPort("example set", new ExampleSetMetaData());
    /**
     * Inner source that receives one group's examples on each performBatch call.
     */
    private final OutputPort exampleSetInnerSource = getSubprocess(0).getInnerSources()
            .createPort("batch of example set");
    /**
     * Picks the grouping attributes from the set on exampleSetInputPort; its parameter types are
     * listed first in getParameterTypes.
     */
    private AttributeSubsetSelector groupAttributesSubsetSelector;

    public LoopGroupsOperator(OperatorDescription description) {
        super(description, "Group Processing");

        this.groupAttributesSubsetSelector = new AttributeSubsetSelector(this, exampleSetInputPort);
        // Added at the beginning of the transformer so the inner source carries the input example
        // set's metadata ahead of the other rules.
        getTransformer().addRuleAtBeginning(new PassThroughRule(exampleSetInputPort, exampleSetInnerSource, false));
    }

    @Override
    public void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException {
        if (!isLicensed)
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS);
        String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);
        // retrieving input data
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);

        ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);
        // An empty set runs no iteration: the else branch only passes the extra inputs to the
        // inner and loop ports and resets the outputs.
        if (set.size() > 0) {
            List<Attribute> attributeSubset = new LinkedList<>(groupAttributesSubsetSelector.getAttributeSubset(set, false));
            if (attributeSubset.isEmpty()) {
                // Selecting no grouping attribute is a user error and no iteration runs.
                throw new UserError(this, 153, Integer.valueOf(1), Integer.valueOf(0));
            }
            Attribute[] groupAttributes = attributeSubset.toArray(new Attribute[0]);

            LinkedList<String[]> groupMacroValuesList = new LinkedList<>();
            // Sorting increasing on all grouping attributes makes each group one contiguous run,
            // so a new group is detected just by comparing an example's values with the previous
            // group's values.
            set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, groupAttributes);

            // Holds the exclusive end index of each group; there can be at most one group per
            // example, so set.size() slots are always enough, including the final write after the
            // loop.
            int[] groupLimits = new int[set.size()];
            // groupValues holds the key of the group being read and currentValues the key of the
            // current example; Arrays.equals compares them position by position.
            double[] groupValues = new double[attributeSubset.size()];
            double[] currentValues = new double[attributeSubset.size()];
            int numberOfGroups = 0;
            int exampleIndex = 0;
            for (Example example : set) {
                int i = 0;
                for (Attribute attribute : attributeSubset) {
                    currentValues[i] = example.getValue(attribute);
                    i++;
                }
                // An entry is added for the first example and at every change of key, so the list
                // holds exactly one entry per group, in partition order.
                if (extractMacros && (exampleIndex == 0 || !Arrays.equals(groupValues, currentValues))) {
                    String[] groupMacroValues = new String[groupAttributes.length];
                    i = 0;
                    for (Attribute attribute : attributeSubset) {
                        if (attribute.isNominal()) {
                            // Nominal values are stored as mapping indices in the double, so the
                            // value is cast back to int and mapped to its label.
                            groupMacroValues[i] = attribute.getMapping().mapIndex((int) currentValues[i]);

                        } else if (attribute.isNumerical()) {
                            groupMacroValues[i] = Tools.formatIntegerIfPossible(currentValues[i], 16, false);

                        } else if (attribute.isDateTime()) {
                            // Date-time values are held as milliseconds in the double and are
                            // formatted with the date_format parameter; an attribute of any other
                            // type leaves a null entry.
                            groupMacroValues[i] = Tools.formatDateTime(new Date((long) currentValues[i]), dateFormat);
                        }
                        i++;
                    }
                    groupMacroValuesList.add(groupMacroValues);
                }
                // The first example opens the first group, so no boundary is recorded for it.
                if (exampleIndex == 0) {
                    System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
                } else if (!Arrays.equals(groupValues, currentValues)) {
                    // A change of key closes the previous group at this index; for sorted keys
                    // A,A,B,C,C this records 2 and then 3.
                    groupLimits[numberOfGroups++] = exampleIndex;
                    System.arraycopy(currentValues, 0, groupValues, 0, groupValues.length);
                }
                exampleIndex++;
            }
            // The last group always ends at the set size, so A,A,B,C,C gives groupLimits 2,3,5 and
            // numberOfGroups 3.
            groupLimits[numberOfGroups++] = set.size();

            // transform groups into [partition of indices] [subset selection]

            // generate partition
            int[] partition = new int[set.size()];
            // Assigns each example the number of its group; with limits 2,3,5, indices 0 to 4 map
            // to 0,0,1,2,2 because batch advances when i reaches a limit.
            int batch = 0;
            for (int i = 0; i < set.size(); i++) {
                if (i == groupLimits[batch]) {
                    batch++;
                }
                partition[i] = batch;
            }
            // A partition with one part per group lets selectSingleSubset expose exactly one group
            // at a time.
            SplittedExampleSet splittedSet = new SplittedExampleSet(set, new Partition(partition, numberOfGroups));

            boolean executeParallely = checkParallelizability();
            if (executeParallely) {
                doLoopAsynchronously(numberOfGroups, splittedSet, inputData, groupMacroValuesList, attributeSubset);
            } else {
                doLoopSynchronously(numberOfGroups, splittedSet, inputData, groupMacroValuesList, attributeSubset);
            }

        } else {
            inputExtender.deliver(getDataCopy(inputData));
            loopExtender.deliver(getDataCopy(inputData));
            outputExtender.reset();
        }
    }

    /**
     * Builds one task per group, each on its own clone of this operator, runs them all, then feeds
     * each task's outputs into the managed port pairs and collects them.
     */
    private void doLoopAsynchronously(final int numberOfBatches, final SplittedExampleSet splittedSet, final List<IOObject> inputData,
            LinkedList<String[]> groupMacroValuesList, final List<Attribute> groupAttributeSubset) throws OperatorException {
        List<Callable<List<IOObject>>> tasks = new LinkedList<>();
        Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
        for (int i = 0; i < numberOfBatches; i++) {
            final int currentIteration = i;
            // macro value lists will have exactly the same size, so we just have to check that
            final String[] macroValues = macroValueIterator.hasNext() ? macroValueIterator.next() : null;
            // A separate clone per task keeps the tasks from writing into the same inner ports.
            final LoopGroupsOperator copy = (LoopGroupsOperator) cloneOperator(getName(), true);

            // Iterations are numbered from 1, and the flag marks the task of the last group.
            Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                    currentIteration + 1, currentIteration + 1 == numberOfBatches, new Callable<List<IOObject>>() {

                        @Override
                        public List<IOObject> call() throws Exception {
                            copy.inputExtender.deliver(getDataCopy(inputData));
                            if (getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS)) {
                                setMacrosToGroupValues(groupAttributeSubset, copy, macroValues);
                            }
                            ExampleSet batchSet;
                            // make sure that splitted example set is not used for multiple clones
                            synchronized (splittedSet) {
                                splittedSet.selectSingleSubset(currentIteration);
                                batchSet = getDataCopy(splittedSet);
                            }
                            return copy.performBatch(batchSet);
                        }
                    });
            tasks.add(task);
        }

        List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);

        // connect ports and collect data
        List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();

        // Outputs are matched to managed pairs by position; a skipped iteration returns an empty
        // list, so collect runs with nothing received for that task.
        for (List<IOObject> loopResults : results) {
            int i = 0;
            for (IOObject result : loopResults) {
                managedPairs.get(i++).getInputPort().receive(result);
            }
            outputExtender.collect();
        }
    }

    /**
     * Runs the groups one after another on this operator.
     */
    private void doLoopSynchronously(final int numberOfBatches, final SplittedExampleSet splittedSet, final List<IOObject> inputData,
            LinkedList<String[]> groupMacroValuesList, final List<Attribute> groupAttributeSubset)
            throws ProcessStoppedException, OperatorException, UserError {
        // The loop ports get the inputs once, before the first group; afterwards performBatch
        // redelivers their data so it carries over from one group to the next.
        loopExtender.deliver(getDataCopy(inputData));

        Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
        for (int i = 0; i < numberOfBatches; i++) {
            inApplyLoop();

            if (getParameterAsBoolean(PARAMETER_DEFINE_GROUP_MACROS)) {
                // Called only while the parameter is true, which relies on doWork having built one
                // entry per group under the same setting.
                String[] macroValues = macroValueIterator.next();
                setMacrosToGroupValues(groupAttributeSubset, this, macroValues);
            }
            // Reset input ports
            inputExtender.deliver(getDataCopy(inputData));

            // Configure example set subselection
            splittedSet.selectSingleSubset(i);

            // Providing current set to inner operators
            ExampleSet batchSet = getDataCopy(splittedSet);
            // The returned list is not used here because outputExtender.collect gathers the
            // outputs directly.
            performBatch(batchSet);

            // collect output
            outputExtender.collect();
        }
    }

    /**
     * Delivers the batch, runs the inner subprocess and feeds the loop ports back for the next
     * iteration. When the inner process throws SkipIterationException, the loop ports are not
     * redelivered and an empty list is returned.
     */
    private List<IOObject> performBatch(ExampleSet batchSet) throws OperatorException, UserError {
        try {

            exampleSetInnerSource.deliver(batchSet);

            getSubprocess(0).execute();
            if (loopExtender.isConnected()) {
                loopExtender.deliver(loopExtender.getData(IOObject.class));
            }

            // return collected outputs
            return outputExtender.getDataOrNull(IOObject.class);
        } catch (SkipIterationException e) {
            // skipped iteration: just return empty list
            return new LinkedList<>();
        }
    }

    /**
     * Macro names are the attribute names with the first character lowercased, so "Region" becomes
     * "region"; values are matched to attributes by position.
     */
    private void setMacrosToGroupValues(final List<Attribute> groupAttributeSubset, final LoopGroupsOperator copy, final String[] macroValues) {
        int j = 0;
        // set a macro in the macro handler for all expected group columns
        for (Attribute attribute : groupAttributeSubset) {
            String macroName = attribute.getName();
            // first character should be lower case
            macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
            copy.getProcess().getMacroHandler().addMacro(macroName, macroValues[j++]);
        }
    }

    /**
     * Subset selector parameters come first. The superclass's first parameter is then moved to the
     * very front, and the two macro parameters are appended last.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();

        List<ParameterType> subsetSelectorTypes = groupAttributesSubsetSelector.getParameterTypes();
        types.addAll(subsetSelectorTypes);

        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);

        ParameterType type = superTypes.get(0);
        if (types.remove(type)) {
            // move the first parameter of the super class to the front
            types.add(0, type);
        }

        types.add(new ParameterTypeBoolean(PARAMETER_DEFINE_GROUP_MACROS,
                "If checked, macros will be created automatically for every grouping attribute. The macro will have the name of the attribute but starting with a lower case character.",
                true, false));
        type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false);
        // The date format is shown only while define_group_macros is true.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_GROUP_MACROS, true, true));
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
