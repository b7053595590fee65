package com.elnoza.operator.validation.window;

import com.elnoza.tools.IntMath;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;

import java.util.Arrays;

/**
 * This iterator can be used to obtain {@link ExampleSet} that have the size of the desired train
 * window and the prediction horizon with an included test set on each iteration. This
 * {@link ExampleWindowIterator} is used in the {@link SlidingWindowValidationOperator} to obtain
 * windows for each iteration of sliding window validation. On each iteration the sample windows are
 * provided via a partitioned {@link ExampleSet} consisting of, training, gap and testing. The
 * training set is guaranteed to have the number of examples specified by the training window size.
 * The gap and test sets will always have the number of examples specified by the parameters except
 * for the last window if incomplete windows are allowed.
 * 
 * The property <code>cumulativeTraining</code> can be used to change the iterator behaviour to
 * always include all the examples in the training set.
 * 
 * E.g. given a series of 14 examples, a windowWidth of 4, gapWidth of 3, testWidth of 3 and a step
 * size of 1 are shown, marking the respective sets along the example indizes.
 * 
 * <pre>
 *               01234567890123
 *  Iteration 1: 1111000222____
 *  Iteration 2: _1111000222___
 *  Iteration 3: __1111000222__
 * </pre>
 * 1=Training, 2=Testing, 0=Gap and _=unused
 * 
 */
public class ExampleWindowIterator implements WindowIterator {

    private ExampleSet set;
    private int iteration = -1;
    private int startIndex;
    private int initialStartIndex;
    private int stepSize;
    private boolean includeIncompleteLastWindow;
    private ExampleWindowsValidationLogger windowReport;
    private int trainWindowWidth;
    private int testHorizon;
    private int testWindowWidth;
    private boolean cumulativeTraining;
    /**
     * One cell per example: 0 gap or unused, 1 train, 2 test. It is marked anew on each call.
     */
    private int[] partition;
    private int numberOfWindows;

    /**
     * Initializes the {@link ExampleWindowIterator}.
     * 
     * @param set
     *            The {@link ExampleSet} to validate.
     * 
     * @param startIndex
     *            Example index to start the first training window. Can be used to skip examples at
     *            the start of the data.
     * @param stepSize
     *            Number of Examples to shift the train and test set for each iteration.
     * @param includeIncompleteLastWindow
     *            If false, windows will only start if enough examples are left for the whole test
     *            window, else only the longest available test window will be available. In case of
     *            using cumulative training, all test examples will be used for training.
     * @param trainWindowWidth
     *            The size of the window for the training set.
     * @param testWindowWidth
     *            The size of the window for the testing set.
     * @param testHorizon
     *            Number of examples between training set and testing set, which are not used for
     *            training or testing.
     * @param cumulativeTraining
     *            If true, all examples up to the end of the current train window starting from the
     *            first index will be used as a training set.
     */
    public ExampleWindowIterator(final ExampleSet set, final int startIndex, final int stepSize, final boolean includeIncompleteLastWindow,
            final int trainWindowWidth, final int testWindowWidth, final int testHorizon, final boolean cumulativeTraining) {
        this.set = set;
        this.trainWindowWidth = trainWindowWidth;
        this.testWindowWidth = testWindowWidth;
        this.testHorizon = testHorizon;
        this.cumulativeTraining = cumulativeTraining;
        this.initialStartIndex = startIndex;
        this.startIndex = startIndex;

        this.stepSize = stepSize;
        this.includeIncompleteLastWindow = includeIncompleteLastWindow;

        partition = new int[set.size()];

        // Marks the first window directly; the train and test parts are cut at the end of the set.
        Arrays.fill(partition, Math.min(set.size(), startIndex), Math.min(set.size(), startIndex + trainWindowWidth), 1);
        Arrays.fill(partition, Math.min(set.size(), startIndex + trainWindowWidth + testHorizon),
                Math.min(set.size(), startIndex + trainWindowWidth + testHorizon + testWindowWidth), 2);
        // Moved back one step so the first next() lands on startIndex again and marks the same
        // cells.
        this.startIndex -= stepSize;

        // available examples - startIndex - trainWindowWidth - testHorizon - testWindowWidth =
        // remaining test examples
        numberOfWindows = IntMath.divideWithRoundingUp(
                (set.size() - startIndex - trainWindowWidth - testHorizon - testWindowWidth) + 1, this.stepSize);
        // One more window is counted for the incomplete tail when the remaining examples are not a
        // multiple of stepSize. E.g. 14 examples, start 0 and widths 4, 3 and 3 leave 14 - 10 = 4
        // examples; with stepSize 3, 4 % 3 = 1 adds a window.
        if (this.includeIncompleteLastWindow && ((set.size() - startIndex - trainWindowWidth - testHorizon - testWindowWidth) % this.stepSize != 0)) {
            numberOfWindows++;
        }
        // A set too short for even one full window gives a negative count, which is clamped to 0.
        numberOfWindows = Math.max(0, numberOfWindows);
    }

    public ExampleWindowsValidationLogger getReport() {
        return windowReport;
    }

    @Override
    public boolean hasNext() {
        // Exclusive end of the window the next call would produce: at most the set's end, or with
        // incomplete windows overshooting it by at most stepSize - 1 examples.
        int nextEndIndex = startIndex + trainWindowWidth + testHorizon + testWindowWidth + stepSize;
        // if we include incomplete windows, a window might be shorter than regular by the amount of
        // a full step size if it crosses the end of the line
        return (set.size() - nextEndIndex) > (includeIncompleteLastWindow ? -stepSize : -1);
    }

    @Override
    public SplittedExampleSet next() {
        startIndex += stepSize;
        // The window is marked anew, so a step wider than the train or test window leaves no cell
        // of the window before. With cumulative training, training grows from initialStartIndex.
        Arrays.fill(partition, 0);
        Arrays.fill(partition, cumulativeTraining ? initialStartIndex : startIndex, startIndex + trainWindowWidth, 1);
        // Test cells, cut at the end of the set; this cut is what makes the last window incomplete.
        int testStartIndex = Math.min(startIndex + trainWindowWidth + testHorizon, set.size());
        Arrays.fill(partition, testStartIndex, Math.min(testStartIndex + testWindowWidth, set.size()), 2);
        // The caller gets a copy, since partition is changed by the following call.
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
        if (cumulativeTraining) {
            // E.g. initialStartIndex 2, trainWindowWidth 4, stepSize 1: after the third call
            // startIndex is 4, giving 4 + 4 - 2 = 6 examples.
            return startIndex + trainWindowWidth - initialStartIndex;
        }
        return trainWindowWidth;
    }

    @Override
    public int getCurrentTestSetSize() {
        // Shorter than testWindowWidth only for a window running past the end of the set.
        return Math.min(testWindowWidth, set.size() - (startIndex + trainWindowWidth + testHorizon));
    }

    @Override
    public IterationInfo getCurrentInfo() {
        // Indices are 0-based and inclusive; the loggers add 1. Before the first next(), iteration
        // is -1. With cumulative training, the train start is reported as initialStartIndex.
        int trainStartIndex = startIndex;
        int trainEndIndex = trainStartIndex + trainWindowWidth - 1;
        int testStartIndex = trainEndIndex + testHorizon + 1;
        return new IterationInfo(iteration, cumulativeTraining ? initialStartIndex : trainStartIndex, trainEndIndex, testStartIndex,
                Math.min(testStartIndex + testWindowWidth, set.size()) - 1);
    }
}
