/*
 * Validates a learned model on chronologically ordered data by moving a training window and a test
 * window across an example set, sized either by example counts or by time spans. doWork reads and
 * checks the parameters, optionally sorts by a timestamp attribute, and builds a window iterator
 * for the chosen mode plus a matching logger sized to the number of windows. Each window is then
 * trained and tested either in sequence or as parallel operator tasks. When the model or result
 * outputs are connected, one more training on the full set is appended. The collected results go
 * to processResults and the logger's report goes to the reporting port, whose columns the
 * constructor's metadata rule announces before execution.
 */
package com.elnoza.operator.validation;

import com.elnoza.data.exampleset.SortedExampleSet;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.validation.window.AbstractValidationLogger;
import com.elnoza.operator.validation.window.ExampleWindowIterator;
import com.elnoza.operator.validation.window.ExampleWindowsValidationLogger;
import com.elnoza.operator.validation.window.TimeWindowIterator;
import com.elnoza.operator.validation.window.TimeWindowsValidationLogger;
import com.elnoza.operator.validation.window.WindowIterator;
import com.elnoza.parameters.ParameterTools;
import com.elnoza.tools.DateTools;
import com.elnoza.tools.TimeTools;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.GenerateNewExampleSetMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDate;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.OrParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.Ontology;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * This operator can be used to validate models on time series. It shifts a training and a test
 * window over the given data and evaluates the model at each step.
 *
 * It is assumed that the input example set is chronologically sorted.
 */
public class SlidingWindowValidationOperator extends ValidationOperator {

    /**
     * Index 0 of PARAMETER_SIZE_CATEGORIES ("examples"); any other size_type value, in practice
     * index 1 ("time"), selects the time-based branch in both doWork and the metadata rule.
     */
    private static final int ROW_BASED_MODE = 0;

    /**
     * Parameter keys shared by getParameterTypes and doWork. The trailing brackets make
     * PARAMETER_SIZE_CATEGORIES a String array declared inside the same comma list. The "examples"
     * keys are read only when size_type is 0 and the "time" keys only when it is 1. The two
     * minimum-example keys are checked only on the time path.
     */
    public static String PARAMETER_ENABLE_LOG = "enable_log",
            PARAMETER_SIZE_TYPE = "size_type",
            PARAMETER_SIZE_CATEGORIES[] = new String[] { "examples", "time" },
            // Example-based parameters
    PARAMETER_SLIDE_FROM_ABSOLUTE = "slide_window_start_from_",
            PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE = "train_window_width_examples",
            PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE = "test_window_horizon_examples",
            PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE = "test_window_width_examples",
            PARAMETER_STEP_SIZE_ABSOLUTE = "step_size_examples",
            // Temporal parameters
    PARAMETER_SLIDE_FROM_TIME = "slide_window_start_from_time",
            PARAMETER_TRAIN_WINDOW_WIDTH_TIME = "train_window_width_time",
            PARAMETER_TEST_WINDOW_HORIZON_TIME = "test_window_horizon_time",
            PARAMETER_TEST_WINDOW_WIDTH_TIME = "test_window_width_time",
            PARAMETER_STEP_SIZE_TIME = "step_size_time",
            // Other parameters, common to both unit types
    PARAMETER_TIMESTAMP_ATTRIBUTE = "timestamp_attribute",
            PARAMETER_SORT = "sort_input_example_set",
            PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW = "always_include_last_window",
            PARAMETER_STEP_TYPE = "window_step_type",
            PARAMETER_CUMULATIVE_TRAINING = "cumulative_training",
            // To avoid trainings on too few examples
    PARAMETER_MINIMUM_EXAMPLES_TRAIN = "min_examples_train",
            PARAMETER_MINIMUM_EXAMPLES_TEST = "min_examples_test";

    /**
     * Extra output port; at the end of doWork it receives the report built by the window logger.
     */
    private OutputPort reportingOutput = getOutputPorts().createPort("reporting");

    /**
     * Registers a metadata rule so the reporting port's layout is known during process setup,
     * before any data flows.
     */
    public SlidingWindowValidationOperator(OperatorDescription description) {
        super(description);

        // set the report meta-data to the sliding window validation meta data.

        getTransformer().addRule(new GenerateNewExampleSetMDRule(reportingOutput) {

            // Builds the reporting port's metadata without running the operator: a logger is
            // created with zero windows only to read its default reporting attributes, and each
            // name/type pair becomes one AttributeMetaData entry.
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                // Placeholder only; it is either overwritten by the parameter value or the method
                // returns early.
                int sizeFormatType = 0;

                try {
                    sizeFormatType = getParameterAsInt(PARAMETER_SIZE_TYPE);
                } catch (UndefinedParameterError e) {
                    // If size_type cannot be read, a setup error is attached to the operator and
                    // the incoming metadata is passed through unchanged, so no report layout is
                    // guessed.
                    addError(new SimpleProcessSetupError(
                            ProcessSetupError.Severity.ERROR, getPortOwner(),
                            "toolkit.parameter.underspecified", new Object[] { PARAMETER_SIZE_TYPE }));
                    return unmodifiedMetaData;
                }

                ExampleSetMetaData metaData = null;
                AbstractValidationLogger logger;
                // Uses the same mode test as doWork, so the announced columns come from the same
                // logger class that later produces the delivered report.
                if (sizeFormatType == ROW_BASED_MODE) {
                    logger = new ExampleWindowsValidationLogger(0);
                } else {
                    logger = new TimeWindowsValidationLogger(0);
                }

                // The list capacity equals the attribute map's size, because every map entry
                // becomes exactly one attribute.
                List<AttributeMetaData> attributes = new ArrayList<>(logger.getDefaultReportingAttributes().size());
                logger.getDefaultReportingAttributes().forEach((k, v) -> attributes.add(new AttributeMetaData(k, v.intValue())));
                metaData = new ExampleSetMetaData(attributes);

                metaData.attributesAreSuperset();

                return metaData;
            }
        });
    }

    /**
     * Order of work: empty-input shortcut, parameter reads, timestamp checks, optional sort,
     * window iterator, logger, validation, and finally delivery of the report.
     */
    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // The input set may be replaced by a sorted view further down; every later step uses that
        // view.
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);

        // Extra objects from the input extender; they are forwarded to every train call and, on
        // empty input, copied straight to the output.
        List<IOObject> arbitraryInputObjects = inputExtender.getDataOrNull(IOObject.class);

        // Check: set size == 0?
        if (set.size() == 0) {
            // Input was empty. Pass on copies of the additional input objects.
            inputExtender.deliver(getDataCopy(arbitraryInputObjects));
            // The early return skips every parameter check, processResults and the reporting port,
            // so nothing is delivered as a report for an empty input.
            return;
        }

        // Variable to store all the parameter values
        boolean isRowFormat = getParameterAsInt(PARAMETER_SIZE_TYPE) == ROW_BASED_MODE;
        // Whether the logger also writes a data table during the run; the validation methods take
        // this flag but do not read it.
        boolean enableLog = getParameterAsBoolean(PARAMETER_ENABLE_LOG);
        boolean cumulativeTraining = getParameterAsBoolean(PARAMETER_CUMULATIVE_TRAINING);
        // When true, a timestamp attribute is required even in row mode, because the sort needs a
        // key.
        boolean needsSorting = getParameterAsBoolean(PARAMETER_SORT);
        // Passed unchanged to either iterator; its effect on the last, incomplete window is
        // decided there.
        boolean alwaysIncludeLastWindow = getParameterAsBoolean(PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW);

        // Both minimums default to 0, so no window is skipped unless these are set; they are
        // compared only in time mode.
        int minExamplesTrain = 0;
        int minExamplesTest = 0;
        if (isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TRAIN)) {
            minExamplesTrain = getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN);
        }
        if (isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TEST)) {
            minExamplesTest = getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TEST);
        }

        // Get timestamp attribute (if needed)
        Attribute timestampAttribute = null;
        // The timestamp attribute is needed for time windows or for sorting; in row mode without
        // sorting it stays null and is never read.
        if (!isRowFormat || needsSorting) {

            String timestampAttributeName = getParameter(PARAMETER_TIMESTAMP_ATTRIBUTE);

            // An empty name gets its own error before the lookup, so the user sees "empty" rather
            // than "not found".
            if (timestampAttributeName.equals("")) {
                throw new UserError(this, "toolkit.attribute_empty", new Object[] { PARAMETER_TIMESTAMP_ATTRIBUTE });
            }

            // Resolves the attribute by name; a null result means the input set has no such
            // attribute.
            timestampAttribute = set.getAttributes().get(timestampAttributeName);

            if (timestampAttribute == null) {
                throw new UserError(this, "toolkit.attribute_not_found", new Object[] { timestampAttributeName });
            }
            // timestamp attribute must be of proper value
            if (!timestampAttribute.isDateTime()) {
                // The attribute must be date-time because its values are read below as epoch
                // milliseconds.
                throw new UserError(this, "toolkit.2", new Object[] { timestampAttribute.getName(), "SlidingWindowValidation", PARAMETER_TIMESTAMP_ATTRIBUTE });
            }
        }

        // Sorting wraps the set, so the windows and the final full-set training both see the
        // sorted order.
        if (needsSorting) {
            // 1 sorts ascending
            set = new SortedExampleSet(set, 1, false, new Attribute[] { timestampAttribute });
        }

        WindowIterator windowIterator;

        // Both branches only build windowIterator; the code after them works for either mode.
        if (isRowFormat) {
            // Row Based Distribution
            int trainWindowWidth = getParameterAsInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE);
            int testWindowWidth = getParameterAsInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE);

            // Converts the 1-based user value (minimum 1) to a 0-based offset; for example, value
            // 1 gives offset 0. An offset equal to or greater than the set size points past the
            // last example and is rejected.
            int startFrom = getParameterAsInt(PARAMETER_SLIDE_FROM_ABSOLUTE) - 1;
            if (startFrom >= set.size()) {
                throw new UserError(this, "toolkit.parameter.configuration.start_from_not_in_range");
            }

            // steps size is defaulted to test window width
            int stepSize = testWindowWidth;
            // The step parameter is optional with no default, so when left empty getParameterAsInt
            // throws UndefinedParameterError and the test width stays as the step; for example, a
            // test width of 20 with no step gives a step of 20.
            try {
                stepSize = getParameterAsInt(PARAMETER_STEP_SIZE_ABSOLUTE);
            } catch (UndefinedParameterError e) {}

            int testHorizon = getParameterAsInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE);

            // Rows needed for one complete window. For example, train 100, test 20, start value 1
            // (offset 0) and horizon 5 give 125, so a set of 124 examples fails with error 110.
            int minSetSize = trainWindowWidth + testWindowWidth + startFrom + testHorizon;
            if (set.size() < minSetSize) {
                throw new UserError(this, "110", new Object[] { minSetSize });
            }

            // The iterator owns all window placement; this method only checks that at least one
            // full window fits.
            windowIterator = new ExampleWindowIterator(set, startFrom, stepSize, alwaysIncludeLastWindow,
                    trainWindowWidth, testWindowWidth, testHorizon, cumulativeTraining);
        } else {
            // Time Based Distribution
            ZoneId zoneId = DateTools.evaluateZoneParameter(this);

            // Durations are read through TimeTools from paired amount/unit parameters.
            Duration trainWindowWidth = TimeTools.getParameterAsDuration(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, this);
            Duration testWindowWidth = TimeTools.getParameterAsDuration(PARAMETER_TEST_WINDOW_WIDTH_TIME, this);
            Duration testHorizon = TimeTools.getParameterAsDuration(PARAMETER_TEST_WINDOW_HORIZON_TIME, this);

            // determine the set start time depending on the timestamp
            Instant setStartTime = Instant.ofEpochMilli((long) set.getExample(0).getValue(timestampAttribute));
            // Timestamps are stored as doubles holding epoch milliseconds and are truncated by the
            // long cast. Taking the first and last examples as the set's bounds relies on
            // chronological order, which the sort option or the input must provide.
            Instant setEndTime = Instant.ofEpochMilli((long) set.getExample(set.size() - 1).getValue(timestampAttribute));

            // parameter defined beginning of the windows or the whole set
            ZonedDateTime windowStartFrom = null;

            // get the beginning from the parameter
            if (isParameterSet(PARAMETER_SLIDE_FROM_TIME)) {
                // The configured date is moved into the selected zone, so the range checks and
                // window arithmetic below all use that zone.
                windowStartFrom = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_FROM_TIME, this).toInstant().atZone(zoneId);
            }

            // check whether parameter defined start is in time range of given set
            if ((windowStartFrom != null) &&
                    (windowStartFrom.isBefore(setStartTime.atZone(zoneId)) || windowStartFrom.isAfter(setEndTime.atZone(zoneId)))) {
                // isBefore and isAfter are strict, so a start exactly equal to the first or last
                // timestamp is accepted.
                throw new UserError(this, "toolkit.parameter.configuration.start_from_not_in_range");
            }

            // steps size is defaulted to test window width
            Duration stepSize = testWindowWidth;
            // Checked twice: isParameterSet skips the read when the value is empty, and the empty
            // catch keeps the test-width default if the read still fails.
            if (isParameterSet(PARAMETER_STEP_SIZE_TIME)) {
                try {
                    stepSize = TimeTools.getParameterAsDuration(PARAMETER_STEP_SIZE_TIME, this);
                } catch (UndefinedParameterError e) {}
            }

            // if no beginning parameter is set, use set beginning
            if (windowStartFrom == null) {
                // Without a configured start, the first example's timestamp is used, which is the
                // same instant as setStartTime.
                double epochMillisecond = set.getExample(0).getValue(timestampAttribute);
                windowStartFrom = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) epochMillisecond), zoneId);
            }

            // ensure the start with the given trainWidth lies within the set

            if ((windowStartFrom.plus(trainWindowWidth).plus(testHorizon).plus(testWindowWidth)).isAfter(setEndTime.atZone(zoneId))) {
                // One full window must end no later than the last timestamp. For example, a start
                // at midnight with train 7 days, horizon 1 day and test 2 days ends 10 days later;
                // if the last example is earlier, the error shows that computed end time.
                throw new UserError(this, "toolkit.parameter.configuration.not_enough_time",
                        new Object[] { windowStartFrom.plus(trainWindowWidth).plus(testHorizon).plus(testWindowWidth).toString() });
            }

            // The time iterator also gets the timestamp attribute, because it places window
            // borders by example time rather than by position.
            windowIterator = new TimeWindowIterator(set, windowStartFrom, stepSize, alwaysIncludeLastWindow,
                    timestampAttribute, trainWindowWidth, testWindowWidth, testHorizon, cumulativeTraining);
        }

        // The logger class follows the mode, as in the metadata rule. It is sized from the
        // iterator's window count, which includes windows that may later be skipped.
        AbstractValidationLogger validationLogger = null;
        if (isRowFormat) {
            validationLogger = new ExampleWindowsValidationLogger(windowIterator.getNumberOfWindows());
        } else {
            validationLogger = new TimeWindowsValidationLogger(windowIterator.getNumberOfWindows());
        }
        // Data-table logging is turned on only on request; the logger collects its report either
        // way.
        if (enableLog) {
            validationLogger.enableDataTableLogging(this);
        }

        // Uses the inherited parallelizability check. Both paths return results in the same
        // task/window order: the test result of each window that was evaluated, then the full-set
        // training result when it is needed.
        boolean executeParallely = checkParallelizability();
        // do either a parallel validation or a sycronized validation according to
        // checkParallelizability()
        if (executeParallely) {
            // processResults receives the possibly sorted set together with the results list.
            processResults(set, performParallelValidation(set, windowIterator, minExamplesTrain, minExamplesTest, arbitraryInputObjects,
                    validationLogger, enableLog, isRowFormat));
        } else {
            processResults(set, performSycronizedValidation(set, windowIterator, minExamplesTrain, minExamplesTest, arbitraryInputObjects,
                    validationLogger, enableLog, isRowFormat));
        }

        // delivers the report
        reportingOutput.deliver(validationLogger.getReport());
    }

    /**
     * Performs a usual synchronized SlidingWindowValidation
     *
     * @param set
     *            The original input {@link ExampleSet}
     * @param windowIterator
     *            The {@link WindowIterator} defining the split of the input set
     * @param arbitraryInputObjects
     *            Additional arbitrary {@link IOObject} - if some are connected to the input port
     * @param windowReport
     *            The {@link AbstractValidationLogger} taking care of logging
     * @param enableLog
     *            A flag determining whether logging is enabled
     * @return the list of test {@link ValidationResult results}
     * @throws UndefinedParameterError
     *             If there is a parameter wrongly specified
     * @throws OperatorException
     *             If there are errors during the training or testing
     */
    private List<ValidationResult> performSycronizedValidation(ExampleSet set, WindowIterator windowIterator, int minExamplesTrain,
            int minExamplesTest, List<IOObject> arbitraryInputObjects, AbstractValidationLogger windowReport,
            boolean enableLog, boolean isRowBased) throws UndefinedParameterError, OperatorException {

        // The window count sizes both the progress total and the initial capacity of the results
        // list.
        int numberOfValidations = windowIterator.getNumberOfWindows();

        // If neither the model nor the result of the model application is needed, we just
        // have numberOfValidations number of iterations.
        if (!modelOutput.isConnected() && !resultExtender.isConnected(getOutputPorts())) {
            // With both outputs unconnected, no full-set training happens, so progress counts only
            // the windows.
            getProgress().setTotal(numberOfValidations);
        }
        // However, if either is needed, we need an additional iteration for the model
        // building on the complete example set
        else {
            // The extra unit covers the full-set training run after the loop.
            getProgress().setTotal(numberOfValidations + 1);
        }

        // creating the collection holding all results
        List<ValidationResult> results = new ArrayList<>(numberOfValidations);

        // Counts every window, skipped or not, so progress reaches the window count when the loop
        // ends.
        int iteration = 0;

        while (windowIterator.hasNext()) {
            SplittedExampleSet validationSet = windowIterator.next();

            int currentTrainSetSize = windowIterator.getCurrentTrainSetSize();
            int currentTestSetSize = windowIterator.getCurrentTestSetSize();

            // The minimums are applied only in time mode. A time window whose training or test
            // part is short is reported as skipped, with one flag for each part telling which was
            // short, and adds no result.
            if (!isRowBased && (currentTrainSetSize < minExamplesTrain || currentTestSetSize < minExamplesTest)) {
                windowReport.reportSkip(windowIterator.getCurrentInfo(), (currentTrainSetSize < minExamplesTrain),
                        (currentTestSetSize < minExamplesTest));
            } else {
                // The split selects which part the next data request sees: subset 1 is used for
                // training, then subset 2 for testing. Reversing the order would train on the test
                // part.
                validationSet.selectSingleSubset(1);

                // Training returns a model plus its intermediate results, and both are passed to
                // the test step.
                ValidationResult trainResults = train(getDataCopy(validationSet), arbitraryInputObjects);

                validationSet.selectSingleSubset(2);

                // Apply the model and add the performance vector to the results
                ValidationResult testResults = test(getDataCopy(validationSet), trainResults.model, trainResults.results);
                // Only evaluated windows add an entry, so the list can be shorter than the window
                // count.
                results.add(testResults);

                // The logger records this window's info with its performance, which later fills
                // the report.
                windowReport.report(windowIterator.getCurrentInfo(), testResults.performance);
            }

            // update progress
            getProgress().setCompleted(++iteration);
        }

        // perform final learning step on all data
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            // The final training uses the whole set, not one window, and its result is appended
            // after all window results.
            ExampleSet trainSet = getDataCopy(set);
            results.add(train(trainSet, arbitraryInputObjects));
        }

        // complete progress
        getProgress().complete();

        return results;
    }

    /**
     * Same window loop and skip rule as the sequential version, but each evaluated window becomes
     * a task that runs on its own cloned operator. Skip decisions and reports for skipped windows
     * are made here on the calling thread; nothing runs until executeOperatorTasks is called.
     */
    private List<ValidationResult> performParallelValidation(ExampleSet set, WindowIterator windowIterator, int minExamplesTrain,
            int minExamplesTest, List<IOObject> arbitraryInputObjects, AbstractValidationLogger windowReport,
            boolean enableLog, boolean isRowBased) throws UndefinedParameterError, OperatorException {
        // Holds tasks in submission order: window tasks first, then the optional full-set
        // training.
        List<Callable<ValidationResult>> tasks = new java.util.LinkedList<Callable<ValidationResult>>();

        int iteration = 0;
        while (windowIterator.hasNext()) {
            SplittedExampleSet validationSet = windowIterator.next();

            int currentTrainSetSize = windowIterator.getCurrentTrainSetSize();
            int currentTestSetSize = windowIterator.getCurrentTestSetSize();
            // Read now, while the iterator is on this window, because the task runs after the loop
            // has moved on.
            WindowIterator.IterationInfo currentInfo = windowIterator.getCurrentInfo();
            if (!isRowBased && (currentTrainSetSize < minExamplesTrain || currentTestSetSize < minExamplesTest)) {
                windowReport.reportSkip(currentInfo, (currentTrainSetSize < minExamplesTrain),
                        (currentTestSetSize < minExamplesTest));
            } else {
                // A clone per task, so training and testing of different windows run on separate
                // operator instances.
                SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
                // The concurrency service wraps the callable together with the process, the clone,
                // a task index and a last-task flag.
                Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(),
                        copy, iteration + 1, iteration + 1 == windowIterator.getNumberOfWindows(), new Callable<ValidationResult>() {

                            @Override
                            public ValidationResult call() throws Exception {
                                // designate training and test sets within sliding window - based on
                                // the chosen time unit
                                validationSet.selectSingleSubset(1);

                                // Train and test are called on the clone, but the data and the
                                // extra input objects come from this window's split and the shared
                                // list.
                                ValidationResult trainResults = copy.train(getDataCopy(validationSet), arbitraryInputObjects);

                                validationSet.selectSingleSubset(2);

                                // Apply the model and add the performance vector to the results
                                ValidationResult testResults = copy.test(getDataCopy(validationSet), trainResults.model, trainResults.results);

                                // A single logger instance receives the report from every window
                                // task.
                                windowReport.report(currentInfo, testResults.performance);
                                return testResults;
                            }
                        });

                tasks.add(task);
            }
        }

        // If either the model or the result of the model application is needed, we need an
        // additional iteration for the model building on the complete example set
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            // The full-set training is prepared as its own task on a fresh clone, with an index
            // after all window indices and the last-task flag set.
            SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
            Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(),
                    copy, windowIterator.getNumberOfWindows() + 1, true, new Callable<ValidationResult>() {

                        @Override
                        public ValidationResult call() throws Exception {
                            ExampleSet trainSet = getDataCopy(set);
                            return copy.train(trainSet, arbitraryInputObjects);
                        }

                    });
            tasks.add(task);
        }
        // Runs all prepared tasks and returns the list the service builds from their results.
        return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
    }

    /**
     * Declares this operator's parameters, appends the inherited ones, and then moves the first
     * inherited parameter to the front.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();

        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_LOG, "Log results of training and testing while executing.", true, false) // Not
                // expert.
        );
        types.add(new ParameterTypeBoolean(PARAMETER_SORT, "Set if the input example set should be sorted.", false, false) // Not
                // expert.
        );

        // Only date-time attributes are offered. The parameter is optional for the UI, but doWork
        // rejects an empty value whenever time mode or sorting is selected.
        ParameterType type = new ParameterTypeAttribute(PARAMETER_TIMESTAMP_ATTRIBUTE,
                "The timestamp attribute that is used to filter the given example set according to the windows.", exampleSetInput,
                new int[] { Ontology.DATE_TIME });
        type.setOptional(true);

        // Shown when size_type is at index 1 (time) or sorting is enabled, which mirrors the
        // condition doWork uses to require the attribute.
        type.registerDependencyCondition(
                new OrParameterCondition(this, true,
                        new ParameterCondition[] {
                                new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }),
                                new BooleanParameterCondition(this, PARAMETER_SORT, true, true) }));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW, "Always include the last window for testing, even if it's incomplete.",
                false, false); // Not expert.

        types.add(type);

        // Defaults to index 0 ("examples"), so row mode is active unless changed.
        type = new ParameterTypeCategory(PARAMETER_SIZE_TYPE, "Defines the format in which all sizes are given.", PARAMETER_SIZE_CATEGORIES, 0);
        type.setExpert(false);
        types.add(type);

        // absolute time range parameters below

        type = new ParameterTypeInt(PARAMETER_SLIDE_FROM_ABSOLUTE, "Start index for the first window.", 1, Integer.MAX_VALUE, 1, false); // Not
        // expert.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        // A 1-based start position with minimum 1; doWork subtracts one before using it.
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE, "Size of the train window.", 1, Integer.MAX_VALUE, 1, false); // Not
        // expert.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);

        // The horizon may be 0, meaning no gap between the last training example and the first
        // test example.
        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE,
                "Horizon between the last training-example and the first test-example.", 0, Integer.MAX_VALUE, 0, false); // Not
        // expert.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE, "Size of the test window.", 1, Integer.MAX_VALUE, 1, false); // Not
        // expert.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 0 }));
        types.add(type);

        // Optional with no default; doWork catches the resulting UndefinedParameterError and falls
        // back to the test width.
        type = new ParameterTypeInt(PARAMETER_STEP_SIZE_ABSOLUTE, "Step size for the windows. If empty defaults to the test window size.", 1,
                Integer.MAX_VALUE, true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 0 }));
        type.setExpert(false);
        types.add(type);

        // temporal input parameters below

        type = new ParameterTypeDate(PARAMETER_SLIDE_FROM_TIME, "Limits the possible starts of the time window. The window won't begin before "
                + "this time, regardless from where it's start point is derived.", true, false); // Not
        // expert.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        // Optional date; when unset, doWork starts at the first example's timestamp.
        types.add(type);

        // Amount/unit tuple read back as a Duration by TimeTools, with the amount between 1 and
        // Integer.MAX_VALUE.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, "Size of the train window.", 1, false, 1,
                Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);

        // Same tuple form, but the amount may be 0, so the gap between training and test windows
        // can be empty.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_HORIZON_TIME,
                "Horizon between the last training-example and the first test-example.", 0, false, 0, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);

        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_WIDTH_TIME, "Size of the test window.", 1, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);

        // Optional tuple; an empty value leaves the step at the test window width in doWork.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_STEP_SIZE_TIME, "Step size of both windows. If empty defaults to test window size.",
                true, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        types.add(type);

        // Zone used by doWork to place timestamps and the configured start date; shown only in
        // time mode.
        type = DateTools.getZoneParameter();
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, new int[] { 1 }));
        types.add(type);

        // Tied to time mode, matching doWork, which compares the minimums only when not row-based.
        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN, "Minimum number of Examples to train a model.", 0, Integer.MAX_VALUE, 0);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TEST, "Minimum number of Examples to test a trained model.", 0, Integer.MAX_VALUE, 0);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, new int[] { 1 }));
        type.setExpert(false);
        types.add(type);

        // Passed to both iterators; with the default false each training window replaces the
        // previous one.
        type = new ParameterTypeBoolean(PARAMETER_CUMULATIVE_TRAINING,
                "Defines if every new training window gets added to the old ones or replaces them.", false);
        type.setExpert(false);
        types.add(type);

        // The inherited parameters are added after this operator's own parameters.
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);

        // Moves the first parameter of the super class to the front.
        type = superTypes.get(0);
        // remove returns true only when the parameter was in the list, so a missing entry is never
        // inserted at the front.
        if (types.remove(type)) {
            types.add(0, type);
        }

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Returns the extension's shared product information constant.
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
