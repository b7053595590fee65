/*
 * Runs the inner subprocess once for each key/object pair of an indexed object and delivers that
 * entry's stored object to the inner source. doWork reads all pairs from the index and, when
 * macros are enabled, turns each key into one string per index column. It then either loops over
 * the entries on this operator or builds one task per entry on a cloned operator. After every
 * iteration the outputs are collected, and the loop ports are fed back between iterations.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.indexed.IndexedIOObject;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDateFormat;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.Tools;
import com.solrevex.tools.container.Pair;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopIndexOperator extends ParallelLoopingOperatorChain {

    /**
     * Both loop methods re-read this parameter, so it must match the setting doWork used to fill
     * the macro list.
     */
    public static final String PARAMETER_DEFINE_INDEX_MACROS = "define_index_macros";
    /**
     * Pattern used only for date-time index columns when building macro strings.
     */
    public static final String PARAMETER_DATE_FORMAT = "date_format";
    private final InputPort indexInputPort = getInputPorts().createPort("indexed object", IndexedIOObject.class);
    /**
     * Inner source that receives the stored object of one index entry per iteration.
     */
    private final OutputPort indexObjectInnerSource = getSubprocess(0).getInnerSources().createPort("object");

    public LoopIndexOperator(OperatorDescription description) {
        super(description, "Group Processing");

        // The inner source is declared to produce a plain IOObject.
        getTransformer().addGenerationRule(indexObjectInnerSource, IOObject.class);
    }

    @Override
    public void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException {
        if (!isLicensed)
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        boolean extractMacros = getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS);
        String dateFormat = getParameterAsString(PARAMETER_DATE_FORMAT);
        // retrieving input data
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);

        IndexedIOObject<IOObject> index = indexInputPort.getData(IndexedIOObject.class);
        // Iterations follow the order of this list, and each entry's key supplies the macro
        // values.
        List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent = index.getAll();

        LinkedList<String[]> groupMacroValuesList = new LinkedList<>();
        // An empty index runs no iteration: the else branch passes the extra inputs to the inner
        // and loop ports and resets the outputs.
        if (indexContent.size() > 0) {
            // extract macro values from index
            if (extractMacros) {
                String[] indexColumnNames = index.getIndexColumnNames();
                int[] indexColumnTypes = index.getIndexColumnTypes();
                for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {
                    String[] groupMacroValues = new String[indexColumnNames.length];
                    for (int i = 0; i < groupMacroValues.length; i++) {
                        // The column type decides which key array is read. Nominal columns come
                        // from nominalValues, while numerical and date-time columns come from
                        // numericalValues at the same position. A column of any other type leaves
                        // a null entry.
                        if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.NOMINAL)) {
                            groupMacroValues[i] = indexEntry.getFirst().nominalValues[i];

                        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.NUMERICAL)) {
                            groupMacroValues[i] = Tools.formatIntegerIfPossible(indexEntry.getFirst().numericalValues[i], 16, false);

                        } else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(indexColumnTypes[i], Ontology.DATE_TIME)) {
                            // Date-time key values are milliseconds held in a double and are
                            // formatted with the date_format parameter.
                            groupMacroValues[i] = Tools.formatDateTime(new Date((long) indexEntry.getFirst().numericalValues[i]), dateFormat);
                        }
                    }
                    groupMacroValuesList.add(groupMacroValues);
                }
            }
            boolean executeParallely = checkParallelizability();
            if (executeParallely) {
                // Column names are read again from the index so the macro names line up with the
                // value positions built above.
                doLoopAsynchronously(indexContent, index.getIndexColumnNames(), groupMacroValuesList, inputData);
            } else {
                doLoopSynchronously(indexContent, index.getIndexColumnNames(), groupMacroValuesList, inputData);
            }

        } else {
            inputExtender.deliver(getDataCopy(inputData));
            loopExtender.deliver(getDataCopy(inputData));
            outputExtender.reset();
        }
    }

    private void doLoopAsynchronously(final List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent, final String[] indexColumnNames,
            LinkedList<String[]> groupMacroValuesList, final List<IOObject> inputData) throws OperatorException {
        List<Callable<List<IOObject>>> tasks = new LinkedList<>();
        Iterator<String[]> macroValueIterator = groupMacroValuesList.iterator();
        int i = 0;
        for (final Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {

            final int currentIteration = i;
            final String[] macroValuesCopy;
            // macro value lists will have exactly the same size, so we just have to check that
            if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
                macroValuesCopy = macroValueIterator.next();
            } else {
                macroValuesCopy = null;
            }
            final String[] macroValues = macroValuesCopy;
            // Each task gets its own clone so tasks do not write into the same inner ports.
            final LoopIndexOperator copy = (LoopIndexOperator) cloneOperator(getName(), true);

            // Iterations are numbered from 1, and the flag marks the task for the last entry.
            Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                    currentIteration + 1, currentIteration + 1 == indexContent.size(), new Callable<List<IOObject>>() {

                        @Override
                        public List<IOObject> call() throws Exception {
                            copy.inputExtender.deliver(getDataCopy(inputData));
                            if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
                                setMacrosToIndexValues(indexColumnNames, copy, macroValues);
                            }
                            // The stored object is passed through getDataCopy here, while the
                            // sequential loop hands over getSecond() directly.
                            return copy.performBatch(getDataCopy(indexEntry.getSecond()));
                        }
                    });
            tasks.add(task);
            i++;
        }

        List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);

        // connect ports and collect data
        List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();

        // i is reused as the port index; outputs are matched to managed pairs by position, and an
        // empty list from a skipped iteration leaves nothing received before collect.
        for (List<IOObject> loopResults : results) {
            i = 0;
            for (IOObject result : loopResults) {
                managedPairs.get(i++).getInputPort().receive(result);
            }
            outputExtender.collect();
        }
    }

    /**
     * Runs the entries one at a time on this operator.
     */
    private void doLoopSynchronously(List<Pair<IndexedIOObject.IndexedIOObjectKey, IOObject>> indexContent, String[] indexColumnNames,
            LinkedList<String[]> groupMacroValuesList, List<IOObject> inputData) throws UserError, OperatorException {
        // Loop ports are filled once before the first entry; performBatch redelivers their data,
        // so it carries over between entries.
        loopExtender.deliver(getDataCopy(inputData));

        Iterator<String[]> macroIndexValueIterator = groupMacroValuesList.iterator();
        for (Pair<IndexedIOObject.IndexedIOObjectKey, IOObject> indexEntry : indexContent) {
            inApplyLoop();

            if (getParameterAsBoolean(PARAMETER_DEFINE_INDEX_MACROS)) {
                // next() is reached only while the parameter is true, which relies on doWork
                // having built one entry per index entry under the same setting.
                setMacrosToIndexValues(indexColumnNames, this, macroIndexValueIterator.next());
            }
            // Reset input ports
            inputExtender.deliver(getDataCopy(inputData));

            // The result is ignored because collect gathers the outputs directly.
            performBatch(indexEntry.getSecond());

            // collect output
            outputExtender.collect();
        }
    }

    /**
     * Delivers the object, runs the inner subprocess and feeds the loop ports back.
     * SkipIterationException ends the iteration with an empty list and leaves the loop ports as
     * they are.
     */
    private List<IOObject> performBatch(IOObject ioObject) throws OperatorException, UserError {
        try {

            indexObjectInnerSource.deliver(ioObject);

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
     * Each column name with its first character lowercased becomes a macro, so "Region" gives
     * "region"; values are matched to names by position.
     */
    private void setMacrosToIndexValues(final String[] indexColumnNames, final LoopIndexOperator copy, final String[] indexValues) {
        int j = 0;
        // set a macro in the macro handler for all expected index columns
        for (String macroName : indexColumnNames) {
            // first character should be lower case
            macroName = macroName.substring(0, 1).toLowerCase() + macroName.substring(1);
            copy.getProcess().getMacroHandler().addMacro(macroName, indexValues[j++]);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);

        ParameterType type = superTypes.get(0);
        if (types.remove(type)) {
            // move the first parameter of the super class to the front
            types.add(0, type);
        }

        types.add(new ParameterTypeBoolean(PARAMETER_DEFINE_INDEX_MACROS,
                "If checked, macros will be created automatically for every index column. The macro will have the name of the index column but starting with a lower case character.",
                true, false));
        type = new ParameterTypeDateFormat(PARAMETER_DATE_FORMAT, "The date format used for filling the macros.", "yyyy-MM-dd HH:mm:ss", false);
        // The date format is shown only while define_index_macros is true.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_DEFINE_INDEX_MACROS, true, true));
        types.add(type);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
