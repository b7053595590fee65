package com.elnoza.operator.validation.window;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;

/**
 * Implementation of a {@link WindowIterator} used to iterate and create the training and testing
 * sets used by the operators in the Time Series Validation extension.
 *
 */
public class TimeWindowIterator implements WindowIterator {

	/**
	 * Rows are read by index in the order given, so every scan below assumes the set is sorted
	 * ascending by timestampAttribute.
	 */
	private final ExampleSet set;
	private final boolean includeIncompleteLastWindow;

	private final Attribute timestampAttribute;
	private boolean cumulativeTraining;
	/**
	 * Same amount as the constructor's increment; hasNext and next move all four window bounds by
	 * it.
	 */
	private final TemporalAmount stepDuration;

	// Partition values: 0 = unassigned, 1 = training, 2 = testing
	private int partition[];

	/**
	 * Snapshot of one iteration. Times are epoch milliseconds and the counts are the sizes held
	 * when the snapshot was taken.
	 */
	public class TimeWindowIterationInfo extends IterationInfo {

		public final long trainStartTime;
		public final long trainEndTime;

		public final long testStartTime;
		public final long testEndTime;

		public final int trainSetExamples;
		public final int testSetExamples;

		public boolean trainDropped = false;
		public boolean testDropped = false;

		public TimeWindowIterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex,
				long trainWindowStartTime, long trainWindowEndTime, long testWindowStartTime, long testWindowEndTime, int trainWindowExamples,
				int testWindowExamples) {
			super(iteration, trainStartIndex, trainEndIndex, testStartIndex, testEndIndex);
			this.trainStartTime = trainWindowStartTime;
			this.trainEndTime = trainWindowEndTime;
			this.testStartTime = testWindowStartTime;
			this.testEndTime = testWindowEndTime;
			this.trainSetExamples = trainWindowExamples;
			this.testSetExamples = testWindowExamples;
		}

	}

	/**
	 * Stays -1 until the first next(), which makes the first returned split iteration 0.
	 */
	private int iteration = -1;

	// The current (baseline) indices of the example set we use to split the train and test sets
	private int trainWindowStartIndex = 0;
	private int testWindowStartIndex = 0;
	private int trainWindowEndIndex = 0;
	private int testWindowEndIndex = 0;

	// The current start and end times of the training and testing windows
	private ZonedDateTime trainWindowStartTime;
	private ZonedDateTime trainWindowEndTime;
	private ZonedDateTime testWindowStartTime;
	private ZonedDateTime testWindowEndTime;

	// We also need to remember the last (latest) time-point in the series
	private ZonedDateTime lastDataTimeStamp;

	// We need to know the number of windows we can have in advance to report the progress, so we
	// need to traverse the example set in search for the latest time point when we instantiate
	// an iterator over it.
	private int numberOfWindows;

	// Keep track of the current train and test set sizes that we report to the user in order to
	// report even if the window was dropped
	private int currentTrainSetSize;
	private int currentTestSetSize;

	/**
	 * Constructs an instance of {@link TimeWindowIterator} that will traverse the provided
	 * {@link ExampleSet} incrementally and create training and testing sets given the provided
	 * parameters. The provided example set is expected to be sorted ascending by the time stamp
	 * value.
	 *
	 * @param operator
	 *            the operator utilizing this iterator, used to warn the user in case of an
	 *            exception
	 * @throws UserError
	 *             if the data does not cover enough time for the configured windows
	 */
	public TimeWindowIterator(Operator operator, ExampleSet set, ZonedDateTime startTimestamp, TemporalAmount increment,
			boolean alwaysIncludeLastWindow, Attribute timestampAttribute, TemporalAmount trainWindowDuration, TemporalAmount testWindowDuration,
			TemporalAmount horizonDuration, boolean cumulativeTraining) throws UserError {

		this.set = set;
		this.timestampAttribute = timestampAttribute;
		this.cumulativeTraining = cumulativeTraining;
		this.includeIncompleteLastWindow = alwaysIncludeLastWindow;
		this.stepDuration = increment;

		// One slot per row, indexed like the set. Rows start as 0 (unassigned), and next() copies
		// this array into each split.
		partition = new int[set.size()];

		ZoneId zoneId = startTimestamp.getZone();
		// Find the last date and time in the example set. We assume the example set is sorted!
		this.lastDataTimeStamp = Instant.ofEpochMilli((long) set.getExample(set.size() - 1).getValue(timestampAttribute)).atZone(zoneId);
		ZonedDateTime firstDataTimeStamp = Instant.ofEpochMilli((long) set.getExample(0).getValue(timestampAttribute)).atZone(zoneId);

		// Move through the start option by the set increments until the start time-point is no
		// longer before the first data point. We do this because in some cases it may be possible for
		// the user to provide an invalid parameter such as that the starting point is prior
		// to when the data actually starts. If so, we just skip a few iterations.
		for (; startTimestamp.isBefore(firstDataTimeStamp); startTimestamp = startTimestamp.plus(increment)) {
			// empty loop
		}

		if (cumulativeTraining) {
			trainWindowStartTime = firstDataTimeStamp;
		} else {
			trainWindowStartTime = startTimestamp;
		}

		// This means the start of the train window after the FIRST increment coincide with begin
		// time points. We do it this way so the user "sees" the first iteration also in the case of
		// a cumulative approach. We need this to initialize the index of this start.
		trainWindowStartTime = trainWindowStartTime.minus(increment);

		// Example: start 03:00, increment 1h, train 5h, horizon 1h, test 2h. This gives train end
		// 07:00, test 08:00 to 10:00, and after the first next() train end 08:00, test 09:00 to
		// 11:00.
		trainWindowEndTime = startTimestamp.minus(increment).plus(trainWindowDuration);
		testWindowStartTime = trainWindowEndTime.plus(horizonDuration);
		testWindowEndTime = testWindowStartTime.plus(testWindowDuration);

		// Check to see if the window size (by window train set + horizon + test) is bigger than the
		// whole example set
		if (testWindowStartTime.plus(increment).isAfter(lastDataTimeStamp)) {
			throw new UserError(operator, "toolkit.parameter.configuration.not_enough_time",
					startTimestamp.plus(trainWindowDuration).plus(horizonDuration).toString(),
					startTimestamp.plus(trainWindowDuration).plus(horizonDuration).plus(testWindowDuration).toString());
		}

		// Check to see if the resulting test size (by window train set + horizon + test) is bigger
		// than the whole example set even in the case the horizon only switches to a smaller size
		// to fit the rest of the data, can be individually dropped by removing the "Always include
		// the last test window"
		if (!includeIncompleteLastWindow && testWindowEndTime.plus(increment).isAfter(lastDataTimeStamp)) {
			throw new UserError(operator, "toolkit.parameter.configuration.not_enough_time_maybe_incomplete",
					startTimestamp.plus(trainWindowDuration).plus(horizonDuration).toString(),
					startTimestamp.plus(trainWindowDuration).plus(horizonDuration).plus(testWindowDuration).toString());
		}

		// Initialize the start and end indices of the train window
		long trainWindowStart = trainWindowStartTime.toInstant().toEpochMilli();
		// Ends at the first row whose timestamp is at or after the window start, or at set.size()
		// if there is none.
		for (trainWindowStartIndex = 0; trainWindowStartIndex < set.size(); trainWindowStartIndex++) {
			if (set.getExample(trainWindowStartIndex).getValue(timestampAttribute) >= trainWindowStart) {
				break;
			}
		}

		long trainWindowEnd = trainWindowEndTime.toInstant().toEpochMilli();
		// The train window is half-open, [start, end): the row equal to the end time is left out.
		for (trainWindowEndIndex = trainWindowStartIndex; trainWindowEndIndex < set.size(); trainWindowEndIndex++) {
			if (set.getExample(trainWindowEndIndex).getValue(timestampAttribute) >= trainWindowEnd) {
				break;
			}

			partition[trainWindowEndIndex] = 1;
			currentTrainSetSize++;
		}

		// Initialize the start and end indices of the horizon window
		long testWindowStart = testWindowStartTime.toInstant().toEpochMilli();
		// Rows between the train end and the test start are the horizon and stay 0.
		for (testWindowStartIndex = trainWindowEndIndex; testWindowStartIndex < set.size(); testWindowStartIndex++) {
			if (set.getExample(testWindowStartIndex).getValue(timestampAttribute) >= testWindowStart) {
				break;
			}
		}

		// Initialize the start and end indices of the test window
		long testWindowEnd = testWindowEndTime.toInstant().toEpochMilli();
		// The test window is also half-open, [start, end).
		for (testWindowEndIndex = testWindowStartIndex; testWindowEndIndex < set.size(); testWindowEndIndex++) {
			if (set.getExample(testWindowEndIndex).getValue(timestampAttribute) >= testWindowEnd) {
				break;
			}

			partition[testWindowEndIndex] = 2;
			currentTestSetSize++;
		}

		// We need to know the number of windows in advance to report the progress so we need to go
		// over the example set once initially
		numberOfWindows = -1;
		// This walks the pre-shifted test end forward. The first pass only counts that pre-shifted
		// window, which is why counting starts at -1. Example: test end 10:00, last point 13:00,
		// increment 1h gives ends 10, 11, 12, 13, so four passes and three windows.
		ZonedDateTime virtualTestWindowEndTime = testWindowEndTime;

		while (virtualTestWindowEndTime.until(lastDataTimeStamp, ChronoUnit.MILLIS) >= 0) {
			numberOfWindows++;
			virtualTestWindowEndTime = virtualTestWindowEndTime.plus(increment);
		}

		// If the start of the next test window is still before the largest time stamp of the
		// example set, the incomplete last window adds an extra window
		if (alwaysIncludeLastWindow && virtualTestWindowEndTime.minus(testWindowDuration).until(lastDataTimeStamp, ChronoUnit.MILLIS) >= 0) {
			numberOfWindows++;
		}

		// It may happen that the last timestamp value is exactly equal to the start or end of the
		// initial windows, in which case we still have no windows as we are waiting for one extra
		// point for the windows to move
		numberOfWindows = Math.max(numberOfWindows, 0);

	}

	@Override
	public boolean hasNext() {
		// The fields still hold the last returned window, so adding stepDuration checks the window
		// next() would build. Incomplete windows need only their test start at or before the last
		// data point.
		if (includeIncompleteLastWindow) {
			return !testWindowStartTime.plus(stepDuration).isAfter(lastDataTimeStamp);
		}

		return !testWindowEndTime.plus(stepDuration).isAfter(lastDataTimeStamp);

	}

	@Override
	public SplittedExampleSet next() {
		// ATTENTION: it is important that the example set is sorted ascending by the time
		// stamp.

		// Move the train window start if not a cumulative approach
		if (!cumulativeTraining) {
			// Sliding mode only: rows that fall before the new train start are reset to
			// unassigned.
			trainWindowStartTime = trainWindowStartTime.plus(stepDuration);
			// delete the training start example
			long trainWindowStart = trainWindowStartTime.toInstant().toEpochMilli();
			while (trainWindowStartIndex < set.size() && set.getExample(trainWindowStartIndex).getValue(timestampAttribute) < trainWindowStart) {
				// A large step can push the train start into rows that were still marked as test.
				if (partition[trainWindowStartIndex] == 2) {
					currentTestSetSize--;
				} else if (partition[trainWindowStartIndex] == 1) {
					currentTrainSetSize--;
				}
				partition[trainWindowStartIndex] = 0;
				trainWindowStartIndex++;
			}
		}

		// Move the train window end; a step wider than the window puts the new start past the old
		// end, so the scan resumes from the later of the two.
		trainWindowEndTime = trainWindowEndTime.plus(stepDuration);
		trainWindowEndIndex = Math.max(trainWindowEndIndex, trainWindowStartIndex);
		long trainWindowEnd = trainWindowEndTime.toInstant().toEpochMilli();
		// Add the new example to the train window
		while (trainWindowEndIndex < set.size() && set.getExample(trainWindowEndIndex).getValue(timestampAttribute) < trainWindowEnd) {
			if (partition[trainWindowEndIndex] == 2) {
				currentTestSetSize--;
			}

			partition[trainWindowEndIndex] = 1;
			currentTrainSetSize++;

			trainWindowEndIndex++;
		}

		// We may have the window start index start inside the starting test window index due to
		// jumps
		testWindowStartTime = testWindowStartTime.plus(stepDuration);
		// If the train end overtook the old test start, scanning resumes from the train end so
		// fresh training rows are not reset to 0.
		testWindowStartIndex = Math.max(testWindowStartIndex, trainWindowEndIndex);
		long testWindowStart = testWindowStartTime.toInstant().toEpochMilli();
		while (testWindowStartIndex < set.size() && set.getExample(testWindowStartIndex).getValue(timestampAttribute) < testWindowStart) {
			if (partition[testWindowStartIndex] == 2) {
				currentTestSetSize--;
			}
			partition[testWindowStartIndex] = 0;
			testWindowStartIndex++;
		}

		testWindowEndTime = testWindowEndTime.plus(stepDuration);
		long testWindowEnd = testWindowEndTime.toInstant().toEpochMilli();

		// An incomplete last test window can run past the final row. As for the train window, the
		// scan resumes from the new test start when the step passed the old test end.
		testWindowEndIndex = Math.max(testWindowEndIndex, testWindowStartIndex);
		while (testWindowEndIndex < set.size() && set.getExample(testWindowEndIndex).getValue(timestampAttribute) < testWindowEnd) {
			partition[testWindowEndIndex] = 2;
			currentTestSetSize++;
			testWindowEndIndex++;
		}

		// Each returned split gets its own array, so later calls that change partition cannot
		// alter splits already handed out.
		int[] partitionClone = new int[partition.length];
		System.arraycopy(partition, 0, partitionClone, 0, partition.length);
		iteration++;
		// Three parts: 0 unassigned or horizon, 1 training, 2 testing.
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
		// Stored end indices are exclusive, so one is subtracted to report the last row of each
		// window. In cumulative mode the start time is never advanced, so one step is added back
		// to report the first data point.
		return new TimeWindowIterationInfo(iteration, trainWindowStartIndex, trainWindowEndIndex - 1, testWindowStartIndex, testWindowEndIndex - 1,
				(cumulativeTraining) ? trainWindowStartTime.plus(stepDuration).toInstant().toEpochMilli() : trainWindowStartTime.toInstant().toEpochMilli(),
				trainWindowEndTime.toInstant().toEpochMilli(), testWindowStartTime.toInstant().toEpochMilli(), testWindowEndTime.toInstant()
						.toEpochMilli(), currentTrainSetSize, currentTestSetSize);
	}
}
