/*
 * Runs a grid search over parameter values for the inner operators of one evaluation subprocess
 * and keeps the best run. getOptimizedParameters and getCombinations both read the same hidden
 * "parameters" list, so the i-th key and the i-th value of every combination line up.
 * setParameters applies one combination, performIteration runs the subprocess, and the
 * PerformanceVector on the inner "performance" sink is compared across runs. doWork chooses
 * between a parallel path, where each combination runs on a clone of this operator, and a
 * sequential path on this operator itself. Both paths end in deliverBest, which leaves the winning
 * values set and forwards that run's outputs.
 */
package com.elnoza.operator.optimization;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.gui.properties.ConfigureParameterOptimizationDialogCreator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeInnerOperator;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeParameterValue;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class OptimizeParametersOperator extends ParallelLoopingOperatorChain {

    public static final String PARAMETER_PARAMETERS = "parameters";
    public static final String PARAMETER_VALUES = "values";
    private static final String PARAMETER_OPERATOR_PARAMETER_PAIR = "operator_parameter_pair";
    private static final String PARAMETER_OPERATOR = "operator_name";
    private static final String PARAMETER_PARAMETER = "parameter_name";
    public static final String PARAMETER_ERROR_HANDLING = "error_handling";

    public static final String[] ERROR_HANDLING_METHOD = { "fail on error", "ignore error" };
    public static final int ERROR_FAIL = 0;
    public static final int ERROR_IGNORE = 1;
    /**
     * Created in a field initializer, which runs after the super constructor has built subprocess
     * 0, so the inner sinks already exist. Each run's PerformanceVector is read from this port.
     */
    private InputPort innerPerformanceSink = getSubprocess(0).getInnerSinks().createPort("performance");

    public OptimizeParametersOperator(OperatorDescription description) {
        // The string names the single subprocess that is executed once per combination.
        super(description, "Evaluation Process");
    }

    @Override
    public void doWork(boolean isLicensed, boolean isParallizable) throws OperatorException {
        // A null-tolerant read, so unconnected inputs do not fail before the loop starts.
        List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
        boolean executeParallely = isParallizable;
        if (executeParallely) {
            doLoopAsynchronously(inputData);
        } else {
            doLoopSynchronously(inputData);
        }
    }

    /**
     * Each parameter combination is evaluated by a copy of this operator in its own task; the outputs
     * of the combination with the best performance are delivered and its values set.
     */
    private void doLoopAsynchronously(List<IOObject> inputData) throws OperatorException {
        List<String[]> keys = getOptimizedParameters();
        List<String[]> combinations = getCombinations();
        boolean ignoreErrors = getParameterAsInt(PARAMETER_ERROR_HANDLING) == ERROR_IGNORE;
        List<Callable<Object[]>> tasks = new LinkedList<>();
        for (int i = 0; i < combinations.size(); i++) {
            final String[] combination = combinations.get(i);
            // Every task gets its own clone, so the parameter changes and port data of concurrent
            // runs do not collide. The outer operator is not changed until deliverBest.
            final OptimizeParametersOperator copy = (OptimizeParametersOperator) cloneOperator(getName(), true);
            // The task number counts from 1, and the boolean marks the final combination.
            tasks.add(ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, i + 1,
                    i == combinations.size() - 1, () -> {
                        copy.setParameters(keys, combination);
                        copy.inputExtender.deliver(getDataCopy(inputData));
                        try {
                            List<IOObject> results = copy.performIteration();
                            // Slot 0 holds the performance and slot 1 holds the outputs;
                            // getResults reads slot 1 back.
                            return new Object[] { copy.innerPerformanceSink.getData(PerformanceVector.class), results };
                        } catch (OperatorException e) {
                            // A stop request is rethrown even under "ignore error", so ignoring
                            // errors never hides a stop. Other failures become a null result,
                            // which the selection below skips.
                            if (!ignoreErrors || e instanceof ProcessStoppedException) {
                                throw e;
                            }
                            return null;
                        }
                    }));
        }
        List<Object[]> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
        int best = -1;
        for (int i = 0; i < results.size(); i++) {
            // Strict greater-than keeps the earliest of equally good combinations, and the chosen
            // index selects both the combination and its outputs. For example, performances [0.7,
            // null, 0.9, 0.9] give best = 2.
            if (results.get(i) != null && (best < 0 || ((PerformanceVector) results.get(i)[0]).compareTo((PerformanceVector) results.get(best)[0]) > 0)) {
                best = i;
            }
        }
        // best stays -1 when every result is null, and deliverBest then turns the null combination
        // into a user error.
        deliverBest(keys, best < 0 ? null : combinations.get(best), best < 0 ? null : getResults(results.get(best)));
    }

    /**
     * Evaluates the parameter combinations one after the other; the outputs of the combination with
     * the best performance are delivered and its values set.
     */
    private void doLoopSynchronously(List<IOObject> inputData) throws ProcessStoppedException, OperatorException, UserError {
        List<String[]> keys = getOptimizedParameters();
        boolean ignoreErrors = getParameterAsInt(PARAMETER_ERROR_HANDLING) == ERROR_IGNORE;
        // Loop data is delivered once, before the first combination. performIteration feeds each
        // run's loop outputs back in, so the loop data carries over from one combination to the
        // next.
        if (loopExtender.isConnected()) {
            loopExtender.deliver(getDataCopy(inputData));
        }
        PerformanceVector bestPerformance = null;
        String[] bestCombination = null;
        List<IOObject> bestResults = null;
        for (String[] combination : getCombinations()) {
            setParameters(keys, combination);
            // Each combination receives a new delivery of the inputs rather than what the previous
            // run left behind.
            inputExtender.deliver(getDataCopy(inputData));
            try {
                List<IOObject> results = performIteration();
                PerformanceVector performance = innerPerformanceSink.getData(PerformanceVector.class);
                // The first successful run always becomes the best; a later run replaces it only
                // when it is strictly better.
                if (bestPerformance == null || performance.compareTo(bestPerformance) > 0) {
                    bestPerformance = performance;
                    bestCombination = combination;
                    bestResults = results;
                }
            } catch (OperatorException e) {
                // Under "ignore error", a failed run is skipped without touching the current best.
                if (!ignoreErrors || e instanceof ProcessStoppedException) {
                    throw e;
                }
            }
        }
        deliverBest(keys, bestCombination, bestResults);
    }

    @SuppressWarnings("unchecked")
    private static List<IOObject> getResults(Object[] result) {
        return (List<IOObject>) result[1];
    }

    /**
     * Sets the best values on the inner operators and delivers the outputs of their evaluation.
     */
    private void deliverBest(List<String[]> keys, String[] combination, List<IOObject> results) throws OperatorException {
        // The output ports are reset before the check, so a failed optimization leaves no outputs
        // from earlier executions.
        outputExtender.reset();
        if (combination == null) {
            throw new UserError(this, "toolkit.parameter_optimization.no_result");
        }
        // The winning values must be set again in both cases. After the sequential loop the inner
        // operators hold the last combination tried, and after the parallel loop only the clones
        // were changed.
        setParameters(keys, combination);
        List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
        int i = 0;
        for (IOObject result : results) {
            // Outputs go to the managed pairs by position: the n-th output of the winning run
            // feeds the n-th pair.
            managedPairs.get(i++).getInputPort().receive(result);
        }
        outputExtender.collect();
    }

    /**
     * @return the optimized parameters as pairs of inner operator name and parameter key
     */
    private List<String[]> getOptimizedParameters() throws UndefinedParameterError {
        List<String[]> keys = new LinkedList<>();
        for (String[] entry : getParameterList(PARAMETER_PARAMETERS)) {
            // Each entry's key is a packed tuple string. transformString2Tupel splits it into the
            // operator name at index 0 and the parameter key at index 1, the layout that
            // setParameters expects.
            keys.add(ParameterTypeTupel.transformString2Tupel(entry[0]));
        }
        return keys;
    }

    /**
     * @return every combination of the values given for the optimized parameters
     */
    private List<String[]> getCombinations() throws OperatorException {
        List<String[]> entries = getParameterList(PARAMETER_PARAMETERS);
        List<String[]> combinations = new LinkedList<>();
        // Starting from one empty combination lets each parameter extend the list. With no
        // parameters the result is that single empty combination, so the subprocess still runs
        // once.
        combinations.add(new String[0]);
        for (String[] entry : entries) {
            List<String> values = getValues(entry[1]);
            List<String[]> extended = new LinkedList<>();
            // Each pass multiplies the list. Values {1,2} and then {a,b,c} give [1,a], [1,b],
            // [1,c], [2,a], [2,b], [2,c], with the first parameter changing slowest.
            for (String[] combination : combinations) {
                for (String value : values) {
                    String[] longer = Arrays.copyOf(combination, combination.length + 1);
                    longer[combination.length] = value;
                    extended.add(longer);
                }
            }
            combinations = extended;
        }
        return combinations;
    }

    /**
     * @return the values of a specification: a list "a,b,c" or a range "[min;max;steps;linear]" of
     *         steps + 1 values
     */
    private List<String> getValues(String specification) throws UserError {
        String text = specification.trim();
        if (!text.startsWith("[")) {
            // A plain list is split on commas only. The whole string is trimmed, but single items
            // are not, so "a, b" yields "a" and " b".
            return Arrays.asList(text.split(","));
        }
        // Strips the brackets and splits the fields; only the first three fields are read.
        String[] range = text.substring(1, text.length() - 1).split(";");
        try {
            double min = Double.parseDouble(range[0].trim());
            double max = Double.parseDouble(range[1].trim());
            int steps = Integer.parseInt(range[2].trim());
            List<String> values = new LinkedList<>();
            for (int i = 0; i <= steps; i++) {
                // Produces evenly spaced values from min to max inclusive: [0;10;5;linear] gives
                // 0.0, 2.0, 4.0, 6.0, 8.0, 10.0.
                values.add(String.valueOf(min + (max - min) * i / steps));
            }
            return values;
        } catch (RuntimeException e) {
            throw new UserError(this, "toolkit.parameter_optimization.wrong_values", specification);
        }
    }

    /**
     * Sets the values of a combination on the inner operators of this operator.
     */
    private void setParameters(List<String[]> keys, String[] combination) throws UserError {
        for (int i = 0; i < keys.size(); i++) {
            Operator operator = null;
            // When several inner operators share a name, the last one found wins, because the loop
            // does not stop at the first match.
            for (Operator inner : getAllInnerOperators()) {
                if (inner.getName().equals(keys.get(i)[0])) {
                    operator = inner;
                }
            }
            if (operator == null) {
                // An unknown operator name aborts before the remaining keys are set.
                throw new UserError(this, 109, keys.get(i)[0]);
            }
            // combination[i] belongs to keys.get(i) because both come from the same list in the
            // same order.
            operator.setParameter(keys.get(i)[1], combination[i]);
        }
    }

    private List<IOObject> performIteration() throws OperatorException, UserError {
        getSubprocess(0).execute();
        if (loopExtender.isConnected()) {
            // Feeding the loop outputs back into the loop inputs lets the next run continue from
            // this run's state.
            loopExtender.deliver(loopExtender.getData(IOObject.class));
        }
        // These outputs are what deliverBest later forwards when this run wins.
        return outputExtender.getData(IOObject.class);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        // The configuration entry opens the dialog through which the hidden list below is edited,
        // and it is shown to non-expert users.
        ParameterType type = new ParameterTypeConfiguration(ConfigureParameterOptimizationDialogCreator.class, this);
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeList(PARAMETER_PARAMETERS, "The parameters.", new ParameterTypeTupel(PARAMETER_OPERATOR_PARAMETER_PAIR,
                "The operator and it's parameter",
                new ParameterType[] { new ParameterTypeInnerOperator(PARAMETER_OPERATOR, "The operator."),
                        new ParameterTypeString(PARAMETER_PARAMETER, "The parameter.") }),
                new ParameterTypeParameterValue(PARAMETER_VALUES, "The value specifications for the parameters."));
        // Hidden from the plain parameter editor. The list holds operator and parameter pairs
        // together with value specifications in the forms that getValues parses.
        type.setHidden(true);
        types.add(type);

        type = new ParameterTypeCategory(PARAMETER_ERROR_HANDLING,
                "This selects the method for handling errors occuring during the execution of the inner process.", ERROR_HANDLING_METHOD, ERROR_FAIL, false);
        types.add(type);

        // The parent's parameters are listed after this operator's own.
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
