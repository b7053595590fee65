package com.elnoza.operator.validation.window;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Iterator;

/**
 * Splits the set by timestamp into half-open windows: an example is inside a window when its time
 * is at or after the window start and before its end. The scans only move forward, so examples are
 * expected in ascending order of timestampAttribute, whose values are read as epoch milliseconds.
 */
public class TimeWindowIterator implements Iterator<SplittedExampleSet>, WindowIterator {

    /**
     * Times are epoch milliseconds and indices are inclusive. trainDropped and testDropped are the
     * only mutable fields; reportSkip sets them.
     */
    public class TimeWindowIterationInfo extends WindowIterator.IterationInfo {
        public final long trainStartTime;
        public final long trainEndTime;
        public final long testStartTime;
        public final long testEndTime;
        public final int trainSetExamples;
        public final int testSetExamples;
        public boolean trainDropped = false;
        public boolean testDropped = false;

        public TimeWindowIterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex, long trainWindowStartTime,
                long trainWindowEndTime, long testWindowStartTime, long testWindowEndTime, int trainWindowExamples, int testWindowExamples) {
            super(iteration, trainStartIndex, trainEndIndex, testStartIndex, testEndIndex);
            trainStartTime = trainWindowStartTime;
            trainEndTime = trainWindowEndTime;
            testStartTime = testWindowStartTime;
            testEndTime = testWindowEndTime;
            trainSetExamples = trainWindowExamples;
            testSetExamples = testWindowExamples;
        }
    }

    private final ExampleSet set;
    private final ZonedDateTime startTimestamp;
    private final boolean includeIncompleteLastWindow;
    private final Attribute timestampAttribute;
    private boolean cumulativeTraining;
    private final Duration stepDuration;
    /**
     * 0 gap or unused, 1 train, 2 test, kept across calls. currentTrainSetSize and
     * currentTestSetSize track the 1 and 2 cells.
     */
    private int[] partition;

    private int iteration = -1;
    private int trainWindowStartIndex = 0;
    private int testWindowStartIndex = 0;
    private int trainWindowEndIndex = 0;
    private int testWindowEndIndex = 0;
    private ZonedDateTime trainWindowStartTime;
    private ZonedDateTime trainWindowEndTime;
    private ZonedDateTime testWindowStartTime;
    private ZonedDateTime testWindowEndTime;
    private ZonedDateTime lastDataTimeStamp;
    private int numberOfWindows;

    private int currentTrainSetSize;
    private int currentTestSetSize;

    /**
     * Initializes the {@link TimeWindowIterator}.
     * 
     * @param set
     *            The {@link ExampleSet} to validate.
     * 
     * @param startTimestamp
     *            Timestamp to start the first training window. Can be used to skip examples at the
     *            start of the data.
     * @param stepDuration
     *            The time difference between the start of this train and test window to the next
     *            one.
     * @param alwaysIncludeLastWindow
     *            If false, windows will only start if enough examples are present for the whole
     *            test window, else only the longest available test window will be used. In case of
     *            using cumulative training, all test examples will be used for training.
     * @param timestampAttribute
     *            The attribute of the {@link ExampleSet} that has corresponding timestamps.
     * @param trainWindowDuration
     *            The length of the window for the training set.
     * @param testWindowDuration
     *            The length the window for the testing set.
     * @param horizonDuration
     *            The distance between the end of the training window and the start of the test
     *            window.
     * @param cumulativeTraining
     *            If true, all examples up to the end of the current train window starting from the
     *            first index will be used as a training set for the current split.
     */
    public TimeWindowIterator(final ExampleSet set, final ZonedDateTime startTimestamp, final Duration stepDuration,
            final boolean alwaysIncludeLastWindow, final Attribute timestampAttribute, final Duration trainWindowDuration,
            final Duration testWindowDuration, final Duration horizonDuration, final boolean cumulativeTraining) {

        this.set = set;
        this.timestampAttribute = timestampAttribute;
        this.cumulativeTraining = cumulativeTraining;

        this.includeIncompleteLastWindow = alwaysIncludeLastWindow;

        this.startTimestamp = startTimestamp;
        this.stepDuration = stepDuration;

        partition = new int[set.size()];
        // The last example's timestamp is taken as the end of the data, so the set must be
        // non-empty and sorted. It takes the zone of startTimestamp.
        lastDataTimeStamp = Instant.ofEpochMilli((long) set.getExample(set.size() - 1).getValue(timestampAttribute))
                .atZone(this.startTimestamp.getZone());
        // All four boundaries start one step early, so the first next() moves them onto
        // startTimestamp. The partition below is filled for this shifted window.
        trainWindowStartTime = this.startTimestamp.minus(stepDuration);
        trainWindowEndTime = trainWindowStartTime.plus(trainWindowDuration);
        testWindowStartTime = trainWindowEndTime.plus(horizonDuration);
        testWindowEndTime = testWindowStartTime.plus(testWindowDuration);

        // Find indexes where train window starts and fill train window with data for first window
        trainWindowStartIndex = 0;
        // Skips examples before the train start; stops at set.size() if none qualify.
        while (trainWindowStartIndex < set.size()
                && !(set.getExample(trainWindowStartIndex).getValue(timestampAttribute) >= trainWindowStartTime.toInstant().toEpochMilli())) {
            trainWindowStartIndex++;
        }
        trainWindowEndIndex = trainWindowStartIndex;
        while (trainWindowEndIndex < set.size()
                && !(set.getExample(trainWindowEndIndex).getValue(timestampAttribute) >= trainWindowEndTime.toInstant().toEpochMilli())) {
            partition[trainWindowEndIndex] = 1;
            currentTrainSetSize++;
            trainWindowEndIndex++;
        }

        testWindowStartIndex = trainWindowEndIndex;
        while (testWindowStartIndex < set.size()
                && !(set.getExample(testWindowStartIndex).getValue(timestampAttribute) >= testWindowStartTime.toInstant().toEpochMilli())) {
            testWindowStartIndex++;
        }
        testWindowEndIndex = testWindowStartIndex;
        while (testWindowEndIndex < set.size()
                && !(set.getExample(testWindowEndIndex).getValue(timestampAttribute) >= testWindowEndTime.toInstant().toEpochMilli())) {
            partition[testWindowEndIndex] = 2;
            currentTestSetSize++;
            testWindowEndIndex++;
        }

        // number of windows
        numberOfWindows = -1;
        // Counts the steps that fit between the end of this shifted test window and the last
        // timestamp; starting at -1 cancels the shift. E.g. a span of exactly three steps gives 3
        // windows, whose test windows end 2, 1 and 0 steps before the last timestamp.
        Duration totalTimeSpan = Duration.between(testWindowEndTime, lastDataTimeStamp);
        while (!totalTimeSpan.isNegative()) {
            numberOfWindows++;
            totalTimeSpan = totalTimeSpan.minus(stepDuration);
        }
        if (includeIncompleteLastWindow) {
            // add number of additional windows where only test window at the end is truncated
            if (!totalTimeSpan.plus(testWindowDuration).isNegative()) {
                numberOfWindows++;
            }
        }
        numberOfWindows = Math.max(numberOfWindows, 0);
    }

    @Override
    public boolean hasNext() {
        // if we include incomplete windows, a window might be shorter than regular by the amount of
        // a full step size if it crosses the end of the line
        if (includeIncompleteLastWindow) {
            // Adding the step to both ends lets the next test window end up to one full step after
            // the last timestamp. Its start must not lie after the last timestamp.
            return !Duration.between(testWindowEndTime.plus(stepDuration), lastDataTimeStamp.plus(stepDuration)).isNegative()
                    && !testWindowStartTime.plus(stepDuration).isAfter(lastDataTimeStamp);
        }
        // The next test window must end no later than the last timestamp; equality counts.
        return !Duration.between(testWindowEndTime.plus(stepDuration), lastDataTimeStamp).isNegative();
    }

    @Override
    public SplittedExampleSet next() {
        // only remove start of train window if it is not cumulative
        if (!cumulativeTraining) {
            // With cumulative training, the start time and index stay fixed, so training keeps
            // every example from the first window on.
            trainWindowStartTime = trainWindowStartTime.plus(stepDuration);
            // There is no size check here; the scan relies on some example lying at or after the
            // new boundary.
            while (set.getExample(trainWindowStartIndex).getValue(timestampAttribute) < trainWindowStartTime.toInstant().toEpochMilli()) {
                // A step longer than the train window plus the horizon can move the train start
                // over cells still marked as test.
                if (partition[trainWindowStartIndex] == 2) {
                    currentTestSetSize--;
                }
                partition[trainWindowStartIndex] = 0;
                currentTrainSetSize--;
                trainWindowStartIndex++;
            }
        }
        trainWindowEndTime = trainWindowEndTime.plus(stepDuration);
        // Cells taken from the old gap or test become train; a test cell lowers the test count.
        while (set.getExample(trainWindowEndIndex).getValue(timestampAttribute) < trainWindowEndTime.toInstant().toEpochMilli()) {
            if (partition[trainWindowEndIndex] == 2) {
                currentTestSetSize--;
            }
            partition[trainWindowEndIndex] = 1;
            currentTrainSetSize++;
            trainWindowEndIndex++;
        }

        testWindowStartTime = testWindowStartTime.plus(stepDuration);
        // The test start never trails the train end, so cells just claimed as train are not reset
        // to gap below.
        testWindowStartIndex = Math.max(testWindowStartIndex, trainWindowEndIndex);
        while (set.getExample(testWindowStartIndex).getValue(timestampAttribute) < testWindowStartTime.toInstant().toEpochMilli()) {
            // Cells left behind by the test start become gap.
            partition[testWindowStartIndex] = 0;
            currentTestSetSize--;
            testWindowStartIndex++;
        }

        testWindowEndTime = testWindowEndTime.plus(stepDuration);
        // Only this scan stops at the end of the set, which is how the last test window can end
        // short.
        while (testWindowEndIndex < set.size()
                && set.getExample(testWindowEndIndex).getValue(timestampAttribute) < testWindowEndTime.toInstant().toEpochMilli()) {
            partition[testWindowEndIndex] = 2;
            currentTestSetSize++;
            testWindowEndIndex++;
        }

        // Clone the partition array, since the current one should be retained for the next
        // iteration
        int[] partitionClone = new int[partition.length];
        System.arraycopy(partition, 0, partitionClone, 0, partition.length);

        iteration++;

        return new SplittedExampleSet(set, new Partition(partitionClone, 3));
    }

    @Override
    public int getNumberOfWindows() {
        return numberOfWindows;
    }

    @Override
    public int getCurrentTrainSetSize() {
        return currentTrainSetSize;
    }

    @Override
    public int getCurrentTestSetSize() {
        return currentTestSetSize;
    }

    @Override
    public IterationInfo getCurrentInfo() {
        // End indices are exclusive internally and reported inclusive, hence the - 1. With
        // cumulative training, trainWindowStartTime is never advanced and still lies one step
        // before startTimestamp, so adding the step reports startTimestamp.
        return new TimeWindowIterationInfo(iteration, trainWindowStartIndex, trainWindowEndIndex - 1, testWindowStartIndex, testWindowEndIndex - 1,
                cumulativeTraining ? trainWindowStartTime.plus(stepDuration).toInstant().toEpochMilli() : trainWindowStartTime.toInstant().toEpochMilli(),
                trainWindowEndTime.toInstant().toEpochMilli(), testWindowStartTime.toInstant().toEpochMilli(), testWindowEndTime.toInstant().toEpochMilli(),
                currentTrainSetSize, currentTestSetSize);
    }
}
