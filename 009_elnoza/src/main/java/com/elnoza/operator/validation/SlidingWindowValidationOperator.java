/*
 * Runs a sliding-window validation of a nested train-and-test subprocess over an example set,
 * where windows are sized either in example counts or in time spans of a timestamp attribute.
 * doWork reads the parameters, optionally sorts the set by that timestamp, then builds a
 * WindowIterator and a validation logger of the matching kind. It hands both to a sequential or a
 * parallel loop that trains on subset 1 and tests on subset 2 of each window's split, reporting
 * each window's performance to the shared logger. The collected results go to processResults, and
 * the logger's report leaves through the extra reporting port. A final model on the whole set is
 * trained only when the model output or a result port is connected.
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

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class SlidingWindowValidationOperator extends ValidationOperator {

    /**
     * Index of "examples" in PARAMETER_SIZE_CATEGORIES; the time mode is index 1, which the
     * parameter conditions below use as a literal.
     */
    private final static int ROW_BASED_MODE = 0;

    /**
     * Parameter keys: the *_ABSOLUTE keys are read in the examples mode and the *_TIME keys in the
     * time mode, matching the dependency conditions registered in getParameterTypes.
     */
    public static String PARAMETER_ENABLE_LOG = "enable_log";
    public static String PARAMETER_SIZE_TYPE = "size_type";
    public static String[] PARAMETER_SIZE_CATEGORIES = { "examples", "time" };
    public static String PARAMETER_SLIDE_FROM_ABSOLUTE = "slide_window_start_from_";
    public static String PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE = "train_window_width_examples";
    public static String PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE = "test_window_horizon_examples";
    public static String PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE = "test_window_width_examples";
    public static String PARAMETER_STEP_SIZE_ABSOLUTE = "step_size_examples";
    public static String PARAMETER_SLIDE_FROM_TIME = "slide_window_start_from_time";
    public static String PARAMETER_TRAIN_WINDOW_WIDTH_TIME = "train_window_width_time";
    public static String PARAMETER_TEST_WINDOW_HORIZON_TIME = "test_window_horizon_time";
    public static String PARAMETER_TEST_WINDOW_WIDTH_TIME = "test_window_width_time";
    public static String PARAMETER_STEP_SIZE_TIME = "step_size_time";
    public static String PARAMETER_TIMESTAMP_ATTRIBUTE = "timestamp_attribute";
    public static String PARAMETER_SORT = "sort_input_example_set";
    public static String PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW = "always_include_last_window";
    public static String PARAMETER_CUMULATIVE_TRAINING = "cumulative_training";
    public static String PARAMETER_MINIMUM_EXAMPLES_TRAIN = "min_examples_train";
    public static String PARAMETER_MINIMUM_EXAMPLES_TEST = "min_examples_test";


    /**
     * Extra output that receives the logger's per-window report at the end of doWork.
     */
    private final OutputPort reportingOutput = getOutputPorts().createPort("reporting");

    public SlidingWindowValidationOperator(OperatorDescription description) {
        super(description);

        // register meta-data rules (if we cannot compute the exact report, we at least provide an
        // superset of the attributes)
        getTransformer().addRule(new GenerateNewExampleSetMDRule(reportingOutput) {

            // A logger of the selected kind is built with zero windows only to read its default
            // reporting attribute names and value types. The result is marked as a superset
            // because the real report may differ. If the size type is unset, a setup error is
            // added and the input metadata is returned unchanged.
            @Override
            public MetaData modifyMetaData(ExampleSetMetaData unmodifiedMetaData) {
                int sizeFormatType;
                try {
                    sizeFormatType = getParameterAsInt(PARAMETER_SIZE_TYPE);
                } catch (UndefinedParameterError e) {
                    addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "toolkit.parameter.underspecified",
                            new Object[] { PARAMETER_SIZE_TYPE }));
                    return unmodifiedMetaData;
                }
                AbstractValidationLogger logger;
                // Any value other than 0 selects the time-window logger, the same choice doWork
                // makes.
                if (sizeFormatType == ROW_BASED_MODE) {
                    logger = new ExampleWindowsValidationLogger(0);
                } else {
                    logger = new TimeWindowsValidationLogger(0);
                }

                // Each map entry becomes one attribute, with the key as name and the value as
                // type.
                List<AttributeMetaData> attributes = new ArrayList<>(logger.getDefaultReportingAttributes().size());
                logger.getDefaultReportingAttributes().forEach((k, v) -> {
                    attributes.add(new AttributeMetaData(k, v));
                });

                ExampleSetMetaData metaData = new ExampleSetMetaData(attributes);
                metaData.attributesAreSuperset();

                return metaData;
            }
        });
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        ExampleSet set = exampleSetInput.getData(ExampleSet.class);
        List<IOObject> arbitraryInputObjects = inputExtender.getDataOrNull(IOObject.class);

        // With an empty input no window can be built, so only the extra inputs are passed on.
        // Neither processResults nor the reporting port is reached in this case.
        if (set.size() == 0) {
            inputExtender.deliver(getDataCopy(arbitraryInputObjects));
            return;
        }
        boolean isRowFormat = getParameterAsInt(PARAMETER_SIZE_TYPE) == ROW_BASED_MODE;
        boolean enableLog = getParameterAsBoolean(PARAMETER_ENABLE_LOG);
        boolean cumulativeTraining = getParameterAsBoolean(PARAMETER_CUMULATIVE_TRAINING);
        boolean needsSorting = getParameterAsBoolean(PARAMETER_SORT);
        boolean alwaysIncludeLastWindow = getParameterAsBoolean(PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW);
        // Both minimums stay 0 when unset; the validation loops compare window sizes against them
        // only in time mode.
        int minExamplesTrain = 0;
        int minExamplesTest = 0;
        if (isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TRAIN)) {
            minExamplesTrain = getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN);
        }
        if (isParameterSet(PARAMETER_MINIMUM_EXAMPLES_TEST)) {
            minExamplesTest = getParameterAsInt(PARAMETER_MINIMUM_EXAMPLES_TEST);
        }

        Attribute timestampAttribute = null;
        // The timestamp is needed to sort and to cut time windows. In row mode without sorting it
        // is never looked up and stays null.
        if (!isRowFormat || needsSorting) {
            String timestampAttributeName = getParameter(PARAMETER_TIMESTAMP_ATTRIBUTE);
            if (timestampAttributeName == null || timestampAttributeName.equals("")) {
                throw new UserError(this, "toolkit.attribute_empty", PARAMETER_TIMESTAMP_ATTRIBUTE);
            }
            timestampAttribute = set.getAttributes().get(timestampAttributeName);
            if (timestampAttribute == null) {
                throw new UserError(this, "toolkit.attribute_not_found", timestampAttributeName);
            }
            // Accepts a date-time attribute or an integer attribute; any other value type stops
            // the run here.
            if (!timestampAttribute.isDateTime() && timestampAttribute.getValueType() != Ontology.INTEGER) {
                throw new UserError(this, "toolkit.attribute_not_datetime_or_integer", timestampAttributeName, "SlidingWindowValidation",
                        PARAMETER_TIMESTAMP_ATTRIBUTE);
            }
        }

        if (needsSorting) {
            // The sorted view replaces set for all later steps, including the optional full-data
            // training at the end.
            set = new SortedExampleSet(set, SortedExampleSet.INCREASING, false, new Attribute[] { timestampAttribute });
        }

        WindowIterator<?> windowIterator;
        if (isRowFormat) {
            int trainWindowWidth = getParameterAsInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE);
            int testWindowWidth = getParameterAsInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE);
            // reduced by one since we accept a number starting from 1 but we need to index the
            // example set starting from 0.
            int startFrom = getParameterAsInt(PARAMETER_SLIDE_FROM_ABSOLUTE) - 1;
            // Example: with 20 examples, a start of 20 gives index 19 and passes, while a start of
            // 21 gives index 20 and raises the error.
            if (startFrom >= set.size()) {
                throw new UserError(this, "toolkit.parameter.configuration.start_from_not_in_range");
            }

            // Falls back to the test window width when no step size is given.
            int stepSize = testWindowWidth;
            try {
                stepSize = getParameterAsInt(PARAMETER_STEP_SIZE_ABSOLUTE);
            } catch (UndefinedParameterError e) {
                // default
            }

            int testHorizon = getParameterAsInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE);
            // Example: train width 10, test width 5, start index 0 and horizon 2 need 17 examples,
            // so a 16-example set raises the error, which reports 17.
            int minSetSize = trainWindowWidth + testWindowWidth + startFrom + testHorizon;
            if (set.size() < minSetSize) {
                throw new UserError(this, "110", minSetSize);
            }
            windowIterator = new ExampleWindowIterator(set, startFrom, stepSize, alwaysIncludeLastWindow, trainWindowWidth, testWindowWidth, testHorizon,
                    cumulativeTraining);
        } else {
            // Zone used to place the start timestamp; the time iterator gets it through that
            // ZonedDateTime.
            ZoneId zoneId = DateTools.evaluateZoneParameter(this);
            TemporalAmount trainWindowDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, this);
            TemporalAmount testWindowDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TEST_WINDOW_WIDTH_TIME, this);
            TemporalAmount horizonDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_TEST_WINDOW_HORIZON_TIME, this);

            // Stays null if the step parameter is unset or undefined, and then falls back to the
            // test window duration below.
            TemporalAmount stepDuration = null;
            if (isParameterSet(PARAMETER_STEP_SIZE_TIME)) {
                try {
                    stepDuration = TimeTools.getParameterAsTemporalAmount(PARAMETER_STEP_SIZE_TIME, this);
                } catch (UndefinedParameterError e) {
                    // default
                }
            }
            if (stepDuration == null) {
                stepDuration = testWindowDuration;
            }

            ZonedDateTime startTimestamp;
            // An explicit start date is converted through its Instant into the chosen zone.
            if (isParameterSet(PARAMETER_SLIDE_FROM_TIME)) {
                startTimestamp = ParameterTools.getParameterAsDate(PARAMETER_SLIDE_FROM_TIME, this).toInstant().atZone(zoneId);
            } else {
                // Without a start date, the first example's timestamp value is read as epoch
                // milliseconds. When sorting is on this is the earliest value. The cast drops any
                // fractional part, and an integer attribute is read the same way.
                double epochMillisecond = set.getExample(0).getValue(timestampAttribute);
                startTimestamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli((long) epochMillisecond), zoneId);
            }
            windowIterator = new TimeWindowIterator(this, set, startTimestamp, stepDuration, alwaysIncludeLastWindow, timestampAttribute, trainWindowDuration,
                    testWindowDuration, horizonDuration, cumulativeTraining);
        }
        // The logger is sized from the iterator's window count and has the same kind as the one
        // used for metadata.
        AbstractValidationLogger validationLogger;
        if (isRowFormat) {
            validationLogger = new ExampleWindowsValidationLogger(windowIterator.getNumberOfWindows());
        } else {
            validationLogger = new TimeWindowsValidationLogger(windowIterator.getNumberOfWindows());
        }
        // Data-table logging is opt-in; the report on the reporting port is built either way.
        if (enableLog) {
            validationLogger.enableDataTableLogging(this);
        }
        // Both branches return the per-window test results in window order. When a model or result
        // port is connected, the full-data training result follows them. processResults consumes
        // that list.
        boolean executeInParallel = checkParallelizability();
        if (executeInParallel) {
            processResults(set, performParallelValidation(set, windowIterator, minExamplesTrain, minExamplesTest, arbitraryInputObjects, validationLogger,
                    enableLog, isRowFormat));
        } else {
            processResults(set, performSycronizedValidation(set, windowIterator, minExamplesTrain, minExamplesTest, arbitraryInputObjects, validationLogger,
                    enableLog, isRowFormat));
        }

        // Delivered after processResults, so the report holds every reported and skipped window.
        reportingOutput.deliver(validationLogger.getReport());
    }

    /**
     * Progress counts one step per window, plus one step when a final full-data model is trained.
     * That keeps setCompleted and the total consistent.
     */
    private List<ValidationResult> performSycronizedValidation(ExampleSet set, WindowIterator<?> windowIterator, int minExamplesTrain, int minExamplesTest,
                                                               List<IOObject> arbitraryInputObjects, final AbstractValidationLogger windowReport, boolean enableLog,
                                                               boolean isRowBased) throws OperatorException {
        int numberOfValidations = windowIterator.getNumberOfWindows();
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            getProgress().setTotal(numberOfValidations + 1);
        } else {
            getProgress().setTotal(numberOfValidations);
        }
        List<ValidationResult> results = new ArrayList<>(numberOfValidations);
        int iteration = 0;
        // The iterator's size getters and getCurrentInfo describe the window just returned by
        // next(), so they are read before advancing again.
        while (windowIterator.hasNext()) {
            SplittedExampleSet validationSet = windowIterator.next();
            int currentTrainSetSize = windowIterator.getCurrentTrainSetSize();
            int currentTestSetSize = windowIterator.getCurrentTestSetSize();
            // The minimum-size check runs only in time mode, where a window may hold few or no
            // examples. Skipped windows still advance progress and add nothing to the results.
            if (!isRowBased) {
                // some of these sets could contain no examples at all, so we test if the amount of
                // data is okay for the training an if the remaining amount of data in the test
                // window is enough to make the test meaningful
                if (currentTrainSetSize < minExamplesTrain || currentTestSetSize < minExamplesTest) {
                    windowReport.reportSkip(windowIterator.getCurrentInfo(), currentTrainSetSize < minExamplesTrain, currentTestSetSize < minExamplesTest);
                    getProgress().setCompleted(++iteration);
                    continue;
                }
            }
            // The same validationSet object exposes the train part after selecting subset 1 and
            // the test part after subset 2. Each part is therefore taken right after its selection
            // and before the next one.
            validationSet.selectSingleSubset(1);
            ValidationResult trainResults = train(getDataCopy(validationSet), arbitraryInputObjects);

            validationSet.selectSingleSubset(2);
            // The model and the train-side results from training feed the test call. Only the test
            // result is kept for this window.
            ValidationResult testResults = test(getDataCopy(validationSet), trainResults.model, trainResults.results);
            results.add(testResults);

            // The logger pairs this window's info with the performance from the test step.
            windowReport.report(windowIterator.getCurrentInfo(), testResults.performance);
            getProgress().setCompleted(++iteration);
        }
        // Trains on the entire set, sorted if requested. The result is appended last, after all
        // window results, so that processResults finds it at the end.
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            ExampleSet trainSet = getDataCopy(set);
            results.add(train(trainSet, arbitraryInputObjects));
        }
        getProgress().complete();
        return results;
    }

    /**
     * Builds one task per non-skipped window and an optional full-data training task. The
     * concurrency service then runs them all and returns their results. Skipped windows produce no
     * task but are still reported to the logger right away.
     */
    private List<ValidationResult> performParallelValidation(final ExampleSet set, WindowIterator<?> windowIterator, int minExamplesTrain, int minExamplesTest,
                                                             final List<IOObject> arbitraryInputObjects, final AbstractValidationLogger windowReport,
                                                             boolean enableLog, boolean isRowBased) throws OperatorException {
        List<Callable<ValidationResult>> tasks = new LinkedList<>();
        int iteration = 0;
        while (windowIterator.hasNext()) {
            // Declared final so the task can capture it. The iterator hands out a new split for
            // each window, so later windows don't disturb it.
            final SplittedExampleSet validationSet = windowIterator.next();
            int currentTrainSetSize = windowIterator.getCurrentTrainSetSize();
            int currentTestSetSize = windowIterator.getCurrentTestSetSize();
            // Captured now because the iterator has moved on by the time the task runs.
            final WindowIterator.IterationInfo currentInfo = windowIterator.getCurrentInfo();
            if (!isRowBased) {
                // some of these sets could contain no examples at all, so we test if the amount of
                // data is okay for the training an if the remaining amount of data in the test
                // window is enough to make the test meaningful
                if (currentTrainSetSize < minExamplesTrain || currentTestSetSize < minExamplesTest) {
                    windowReport.reportSkip(currentInfo, currentTrainSetSize < minExamplesTrain, currentTestSetSize < minExamplesTest);
                    continue;
                }
            }
            // Each task trains and tests on its own clone of this operator rather than on this
            // instance.
            final SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
            // Tasks are numbered from 1 in creation order. The flag is true for the task whose
            // number equals the window count. Example: with 4 windows and none skipped, task 4
            // gets true.
            Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, iteration + 1,
                    ((iteration + 1) == windowIterator.getNumberOfWindows()), new Callable<ValidationResult>() {

                        @Override
                        public ValidationResult call() throws Exception {
                            validationSet.selectSingleSubset(1);
                            ValidationResult trainResults = copy.train(getDataCopy(validationSet), arbitraryInputObjects);

                            validationSet.selectSingleSubset(2);
                            ValidationResult testResults = copy.test(getDataCopy(validationSet), trainResults.model, trainResults.results);
                            // All window tasks share one logger and report to it from within their
                            // task.
                            windowReport.report(currentInfo, testResults.performance);

                            return testResults;
                        }
                    });
            tasks.add(task);
            iteration++;
        }
        // The full-data task is numbered one past the window count and always flagged as last. As
        // in the sequential loop, it is added only when a consumer port is connected.
        if (modelOutput.isConnected() || resultExtender.isConnected(getOutputPorts())) {
            final SlidingWindowValidationOperator copy = (SlidingWindowValidationOperator) cloneOperator(getName(), true);
            Callable<ValidationResult> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy,
                    windowIterator.getNumberOfWindows() + 1, true, new Callable<ValidationResult>() {

                        @Override
                        public ValidationResult call() throws Exception {
                            ExampleSet trainSet = getDataCopy(set);
                            return copy.train(trainSet, arbitraryInputObjects);
                        }
                    });
            tasks.add(task);
        }
        // Runs the tasks on behalf of this operator and returns their results. The full-data
        // result, when present, is the last task added.
        return ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // A LinkedList, because the superclass's first parameter is later moved to the front.
        List<ParameterType> types = new LinkedList<>();

        types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_LOG, "Log results of training and testing while executing.", true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_SORT,
                "Set if the input example set should be sorted. If you are not absolutely sure that your data is in right order, you should let this enabled.",
                true, false));

        // Optional, and shown only in time mode (category 1) or when sorting is on. doWork
        // requires it in exactly these two cases.
        ParameterType type = new ParameterTypeAttribute(PARAMETER_TIMESTAMP_ATTRIBUTE,
                "The timestamp attribute that is used to filter the given example set according to the windows.", exampleSetInput, new int[] { Ontology.DATE_TIME,
                        Ontology.INTEGER });
        type.setOptional(true);
        type.registerDependencyCondition(new OrParameterCondition(this, true, new ParameterCondition[] {
                new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, 1),
                new BooleanParameterCondition(this, PARAMETER_SORT, true, true) }));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_ALWAYS_INCLUDE_LAST_WINDOW, "Always include the last window for testing, even if it's incomplete.", false,
                false);
        types.add(type);
        // Default 0 selects the examples mode, matching ROW_BASED_MODE.
        type = new ParameterTypeCategory(PARAMETER_SIZE_TYPE, "Defines the format in which all sizes are given.", PARAMETER_SIZE_CATEGORIES, 0);
        type.setExpert(false);
        types.add(type);

        // by Row
        type = new ParameterTypeInt(PARAMETER_SLIDE_FROM_ABSOLUTE, "Start index for the first window.", 1, Integer.MAX_VALUE, 1, false);
        // The start index is 1-based; doWork subtracts one before indexing the set.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, ROW_BASED_MODE));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_TRAIN_WINDOW_WIDTH_ABSOLUTE, "Size of the train window.", 1, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, ROW_BASED_MODE));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_HORIZON_ABSOLUTE,
                "Horizon between the last training-example and the first test-example.", 0, Integer.MAX_VALUE, 0, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, ROW_BASED_MODE));
        types.add(type);

        type = new ParameterTypeInt(PARAMETER_TEST_WINDOW_WIDTH_ABSOLUTE, "Size of the test window.", 1, Integer.MAX_VALUE, 1, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, ROW_BASED_MODE));
        types.add(type);

        // Optional; when left empty, doWork uses the test window width as the step.
        type = new ParameterTypeInt(PARAMETER_STEP_SIZE_ABSOLUTE, "Step size for the windows. If empty defaults to the test window size.", 1, Integer.MAX_VALUE,
                true);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, ROW_BASED_MODE));
        type.setExpert(false);
        types.add(type);
        // by Time

        type = new ParameterTypeDate(PARAMETER_SLIDE_FROM_TIME,
                "Limits the possible starts of the time window. The window won't begin before this time, regardless from where it's start point is derived.", true,
                false);
        // Optional; when unset, doWork starts at the first example's timestamp.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, 1));
        types.add(type);

        // Duration parameter built by TimeTools; doWork reads it back as a TemporalAmount.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TRAIN_WINDOW_WIDTH_TIME, "Size of the train window.", 1, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, 1));
        types.add(type);

        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_HORIZON_TIME,
                "Horizon between the last training-example and the first test-example.", 0, false, 0, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, 1));
        types.add(type);

        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_TEST_WINDOW_WIDTH_TIME, "Size of the test window.", 1, false, 1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, 1));
        types.add(type);

        // Optional; when unset, doWork uses the test window duration as the step.
        type = TimeTools.getDurationParameterTypeTupel(PARAMETER_STEP_SIZE_TIME, "Step size of both windows. If empty defaults to test window size.", true, false,
                1, Integer.MAX_VALUE);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, 1));
        types.add(type);

        // Zone parameter read by DateTools.evaluateZoneParameter in time mode.
        type = DateTools.getZoneParameter();
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, true, 1));
        types.add(type);

        // Used only in time mode, where windows with fewer training examples are skipped and
        // reported as skips.
        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TRAIN, "Minimum number of Examples to train a model.", 0, Integer.MAX_VALUE, 0);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, 1));
        type.setExpert(false);
        types.add(type);

        // Same rule for the test part of each time window.
        type = new ParameterTypeInt(PARAMETER_MINIMUM_EXAMPLES_TEST, "Minimum number of Examples to test a trained model.", 0, Integer.MAX_VALUE, 0);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SIZE_TYPE, PARAMETER_SIZE_CATEGORIES, false, 1));
        type.setExpert(false);
        types.add(type);

        // Passed unchanged to whichever window iterator is built.
        type = new ParameterTypeBoolean(PARAMETER_CUMULATIVE_TRAINING,
                "Defines if every new training window gets added to the old ones or replaces them.", false);
        type.setExpert(false);
        types.add(type);

        // The superclass parameters follow this operator's own parameters, and the first one is
        // then moved to the very front. If remove finds nothing, the order stays as built.
        List<ParameterType> superTypes = super.getParameterTypes();
        types.addAll(superTypes);
        type = superTypes.get(0);
        if (types.remove(type)) {
            types.add(0, type);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        // Reports the extension's product information for this operator.
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
