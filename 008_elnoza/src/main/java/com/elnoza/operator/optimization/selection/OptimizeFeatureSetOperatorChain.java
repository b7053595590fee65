/*
 * Searches for a good subset of candidate attributes with a Jenetics genetic algorithm that gives
 * each candidate one bit. doWork builds the engine. Its fitness function, SelectionTask.eval,
 * switches attributes on or off in a per-thread copy of the input, runs the inner subprocess of a
 * per-thread clone of this operator, and wraps the resulting performance vector or exception in a
 * SelectionResult. SelectionLog writes each generation's best result to a process data table.
 * After the search, unchosen candidates are removed from the input example set, and the weights,
 * the reduced set and the best performance are delivered.
 */
package com.elnoza.operator.optimization.selection;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.tools.ExampleSetMaterializer;
import com.solrevex.datatable.SimpleDataTable;
import com.solrevex.datatable.SimpleDataTableRow;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import io.jenetics.BitChromosome;
import io.jenetics.BitGene;
import io.jenetics.Chromosome;
import io.jenetics.Genotype;
import io.jenetics.engine.Engine;
import io.jenetics.engine.EvolutionResult;
import io.jenetics.engine.EvolutionStream;
import io.jenetics.util.Factory;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

/**
 * This operator chain searches feature subsets with a genetic algorithm. It produces
 * an attribute weight vector as well as a performance vector of the best attribute subset.
 *
 */
public class OptimizeFeatureSetOperatorChain extends OrderedPortOperatorChain {


    /**
     * Parameter key for the generation limit; its range and default are defined in
     * getParameterTypes.
     */
    public static final String PARAMETER_NUMBER_OF_STEPS = "number_of_steps";
    private final InputPort exampleSetInput = getInputPorts().createPort("training set", ExampleSet.class);
    /**
     * Package-visible so that eval can deliver the example set through this port on a cloned
     * operator rather than on this instance.
     */
    final OutputPort innerExampleSource = getSubprocess(0).getInnerSources().createPort("training set");

    /**
     * Read on the clone after its subprocess runs, to obtain the fitness of one genotype.
     */
    final InputPort innerPerformanceSink = getSubprocess(0).getInnerSinks()
            .createPort("performance vector", PerformanceVector.class);
    private final OutputPort performanceVectorOutput = getOutputPorts().createPort("performance vector");

    private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

    private final OutputPort attributeWeightsOutput = getOutputPorts().createPort("attribute weights");
    /**
     * Supplies the candidate attributes in doWork and adds its own parameters in
     * getParameterTypes.
     */
    private final AttributeSubsetSelector subsetSelector = new AttributeSubsetSelector(this, exampleSetInput);
    /**
     * Records the best result of each generation as one row of a table registered with the
     * process. The table is created from the first non-error result, so its performance columns
     * follow that result's criteria.
     */
    private class SelectionLog {

        private SimpleDataTable dataTable;
        private com.solrevex.Process process;
        private Attribute[] selectionAttributes;
        /**
         * Individual number for the next row; starts at 1 and is increased once per logged row.
         */
        private AtomicInteger counter = new AtomicInteger(1);

        public SelectionLog(com.solrevex.Process process, Attribute[] selectionAttributes) {
            this.process = process;
            this.selectionAttributes = selectionAttributes;
        }

        /**
         * Used in peek, so it returns the result unchanged. Results whose best fitness is an error
         * add no row.
         */
        private EvolutionResult<BitGene, SelectionResult> logResult(EvolutionResult<BitGene, SelectionResult> result) {
            if (!result.getBestFitness().isError()) {
                PerformanceVector performance = result.getBestFitness().performanceVector;
                if (dataTable == null) {
                    // Each criterion yields two columns. For example, criteria accuracy and kappa
                    // give accuracy_Value, accuracy_StandardDeviation, kappa_Value and
                    // kappa_StandardDeviation, placed after the three fixed columns for seven
                    // columns in total.
                    String[] performanceMeasureNames = Arrays.stream(performance.getCriteriaNames())
                            .flatMap(n -> Arrays.stream(new String[] { n + "_Value", n + "_StandardDeviation" }))
                            .toArray(String[]::new);
                    String[] columnNames = new String[performanceMeasureNames.length + 3];
                    columnNames[0] = "Individual";
                    columnNames[1] = "Generation";
                    columnNames[2] = "SelectedAttributes";
                    System.arraycopy(performanceMeasureNames, 0, columnNames, 3, performanceMeasureNames.length);
                    dataTable = new SimpleDataTable("Optimization Log", columnNames);
                    process.addDataTable(dataTable);
                }

                double[] rowValues = new double[dataTable.getNumberOfColumns()];
                SimpleDataTableRow row = new SimpleDataTableRow(rowValues);
                rowValues[0] = counter.getAndIncrement();
                rowValues[1] = result.getGeneration();
                // The chromosome's bit string is stored as a nominal value, so the numeric cell
                // holds the index that mapString returns for it.
                rowValues[2] = dataTable.mapString(2, getColumnNames(result.getBestPhenotype().getGenotype().getChromosome()));
                // Trace with two criteria: i=0 and i=1 give the average and standard deviation of
                // criterion 0, and i=2 and i=3 give those of criterion 1, matching the column
                // order built above.
                for (int i = 0; i < dataTable.getNumberOfColumns() - 3; i++) {
                    // values
                    if (i % 2 == 0) {
                        rowValues[i + 3] = performance.getAveragable(i / 2).getAverage();
                    } else {
                        rowValues[i + 3] = performance.getAveragable(i / 2).getStandardDeviation();
                    }
                }
                dataTable.add(row);
            }
            return result;
        }

        private String getColumnNames(Chromosome<BitGene> chromosome) {
            return chromosome.toString();
        }

        public SimpleDataTable getDataTable() {
            return dataTable;
        }
    }

    /**
     * Metadata flows from the input to the inner source, through the subprocess, and from the
     * inner performance sink to the output. The output example set is declared a subset of the
     * input, and the weights are new.
     */
    public OptimizeFeatureSetOperatorChain(OperatorDescription description) {
        super(description, "Learning Process");
        getTransformer().addRule(new PassThroughRule(exampleSetInput, innerExampleSource, true));
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(new PassThroughRule(innerPerformanceSink, performanceVectorOutput, true));
        getTransformer().addRule(new ExampleSetPassThroughRule(exampleSetInput, exampleSetOutput, SetRelation.SUBSET));
        getTransformer().addRule(new GenerateNewMDRule(attributeWeightsOutput, AttributeWeights.class));

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Without a license the operator stops with a user error before reading any input.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        // Each candidate returned here gets one bit, in this array's order, and every later index
        // refers to that order.
        Attribute[] selectionAttributes = subsetSelector.getAttributeSubset(set, false).toArray(new Attribute[0]);

        SelectionLog log = new SelectionLog(getProcess(), selectionAttributes);
        SelectionTask task = new SelectionTask(this, set, selectionAttributes);
        // Configure and build the evolution Engine.
        Factory<Genotype<BitGene>> gtf = Genotype.of(BitChromosome.of(selectionAttributes.length, 0.1));

        // Every genotype is scored by running the inner process once through SelectionTask.eval.
        Engine<BitGene, SelectionResult> engine = Engine.builder(gt -> task.eval(gt), gtf).build();

        // Create evolution stream and execute it.

        EvolutionStream<BitGene, SelectionResult> stream = engine.stream();
        // Ends the search as soon as the process is asked to stop, even before the generation
        // limit is reached.
        stream = stream.limit(r -> !getProcess().shouldStop());

        // At most number_of_steps generations run. Each generation's best result is logged before the overall
        // best is collected.
        EvolutionResult<BitGene, SelectionResult> result = stream.limit(getParameterAsInt(PARAMETER_NUMBER_OF_STEPS))//
                .peek(log::logResult)
                .collect(EvolutionResult.toBestEvolutionResult());
        // SelectionResult ranks errors below any performance vector, so the best fitness is an
        // error only when no evaluated genotype produced a performance. In that case the stored
        // exception is rethrown.
        if (result.getBestFitness().isError()) {
            OperatorException exception = result.getBestFitness().operatorException;
            if (exception instanceof UserError) {
                UserError error = ((UserError) exception);
                // The error came from a cloned operator, so it is re-pointed at the operator of
                // the same name in the running process.
                error.setOperator(getProcess().getOperator(error.getOperator().getName()));
            }
            throw exception;
        }

        Genotype<BitGene> bestGenotype = result.getBestPhenotype().getGenotype();

        // All candidates are removed from the input set first, then only those whose bit is set
        // are added back as regular attributes. Attributes outside the candidate list stay
        // untouched.
        Arrays.stream(selectionAttributes).sequential().forEach(set.getAttributes()::remove);
        // build attribute weights
        AttributeWeights weights = new AttributeWeights(set);
        for (int i = 0; i < selectionAttributes.length; i++) {
            boolean attributeSelected = bestGenotype.getChromosome().getGene(i).booleanValue();
            if (attributeSelected) {
                set.getAttributes().addRegular(selectionAttributes[i]);
            }
            // Candidates get weight 1 if selected and 0 otherwise. With candidates a, b, c and
            // bits 1,0,1, the weights are a=1, b=0, c=1.
            weights.setWeight(selectionAttributes[i].getName(), attributeSelected ? 1 : 0);
        }

        attributeWeightsOutput.deliver(weights);
        exampleSetOutput.deliver(set);
        performanceVectorOutput.deliver(result.getBestFitness().performanceVector);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(subsetSelector.getParameterTypes());
        // At least one generation is required, and the default is 50.
        types.add(new ParameterTypeInt(PARAMETER_NUMBER_OF_STEPS, "The number of generations the feature sets evolve.", 1, Integer.MAX_VALUE, 50));
        return types;
    }

    /**
     * Fitness evaluator. Its thread-local fields give evaluations on different threads separate
     * example sets, attribute arrays and operator clones, each created lazily on that thread's
     * first call.
     */
    private class SelectionTask {

        private OptimizeFeatureSetOperatorChain parentOperator;
        private ExampleSet parentSet;
        private Attribute[] parentSelectionAttributes;

        private ThreadLocal<ExampleSet> threadExampleSet = new ThreadLocal<ExampleSet>() {

            @Override
            protected ExampleSet initialValue() {
                return ExampleSetMaterializer.materializeExampleSet(parentSet);
            }
        };

        private ThreadLocal<Attribute[]> threadSelectionAttribute = new ThreadLocal<Attribute[]>() {

            @Override
            protected Attribute[] initialValue() {
                // Uses this thread's materialized copy, so each candidate is looked up by name in
                // the copy rather than taken from the input set.
                ExampleSet set = threadExampleSet.get();
                Attribute[] attributes = new Attribute[parentSelectionAttributes.length];
                IntStream.range(0, parentSelectionAttributes.length)
                        .forEach(i -> attributes[i] = set.getAttributes().get(parentSelectionAttributes[i].getName()));
                return attributes;
            }
        };

        private ThreadLocal<OptimizeFeatureSetOperatorChain> threadOperator = new ThreadLocal<OptimizeFeatureSetOperatorChain>() {

            @Override
            protected OptimizeFeatureSetOperatorChain initialValue() {
                // The clone includes the subprocess, so each thread runs its own inner process
                // instance.
                return (OptimizeFeatureSetOperatorChain) parentOperator.cloneOperator(parentOperator.getName(), true);
            }
        };

        public SelectionTask(OptimizeFeatureSetOperatorChain parentOperator, ExampleSet exampleSet, Attribute[] selectionAttributes) {
            this.parentOperator = parentOperator;
            parentSet = exampleSet;
            parentSelectionAttributes = selectionAttributes;
        }

        /**
         * The thread's copy is reused across calls, so every candidate is removed first to clear
         * the previous genotype's choice, then the set bits are added back. With bits 0,1,1, only
         * candidates 1 and 2 are present during the run.
         */
        private SelectionResult eval(Genotype<BitGene> gt) {
            ExampleSet exampleSet = threadExampleSet.get();
            Attribute[] selectionAttributes = threadSelectionAttribute.get();
            Arrays.stream(selectionAttributes).sequential().forEach(exampleSet.getAttributes()::remove);

            IntStream.range(0, selectionAttributes.length)//
                    .sequential()
                    .filter(i -> gt.getChromosome().getGene(i).booleanValue())
                    .forEach(i -> {
                        exampleSet.getAttributes().addRegular(selectionAttributes[i]);
                    });

            OptimizeFeatureSetOperatorChain operator = threadOperator.get();

            // run the inner chain
            operator.innerExampleSource.deliver(exampleSet);

            try {
                operator.getSubprocess(0).execute();
                // An OperatorException from the inner run becomes an error result instead of
                // ending the evolution; doWork rethrows it only if no genotype succeeded.
                return new SelectionResult(operator.innerPerformanceSink.getData(PerformanceVector.class));
            } catch (OperatorException e) {
                return new SelectionResult(e);
            }

        }

    }

    /**
     * Holds either a performance vector or the exception raised while computing it; the engine
     * ranks individuals with compareTo.
     */
    private class SelectionResult implements Comparable<SelectionResult> {

        private PerformanceVector performanceVector;
        private OperatorException operatorException;

        public SelectionResult(OperatorException operatorException) {
            this.operatorException = operatorException;
        }

        public SelectionResult(PerformanceVector performanceVector) {
            this.performanceVector = performanceVector;
        }

        @Override
        public int compareTo(SelectionResult o) {
            // Two errors tie, an error ranks lower than any performance, and two performances use
            // the performance vector's own ordering.
            if (isError() && o.isError()) {
                return 0;
            } else if (isError()) {
                return -1;
            } else if (o.isError()) {
                return 1;
            } else {
                return performanceVector.compareTo(o.performanceVector);
            }
        }

        public boolean isError() {
            return operatorException != null;
        }
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
