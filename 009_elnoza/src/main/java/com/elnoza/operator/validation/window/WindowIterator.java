/*
 * Iterator over the windows of a sliding window validation. Each next() yields the example set
 * split into training and test parts. getCurrentInfo, together with the size methods, describes
 * the window that next() last returned.
 */
package com.elnoza.operator.validation.window;

import com.solrevex.example.set.SplittedExampleSet;

import java.util.Iterator;

/**
 * Iterates over the windows of a sliding window validation: each is the example set split into
 * the training window (subset 1) and the test window (subset 2).
 *
 * @param <T>
 *            the information given about each window
 */
public interface WindowIterator<T extends WindowIterator.IterationInfo> extends Iterator<SplittedExampleSet> {

	/**
	 * Where the windows of one iteration lie, as example indices.
	 */
	class IterationInfo {

		/**
		 * The time-based logger reports this value plus one.
		 */
		public final int iteration;
		public final int trainStartIndex;
		public final int trainEndIndex;
		public final int testStartIndex;
		public final int testEndIndex;

		public IterationInfo(int iteration, int trainStartIndex, int trainEndIndex, int testStartIndex, int testEndIndex) {
			this.iteration = iteration;
			this.trainStartIndex = trainStartIndex;
			this.trainEndIndex = trainEndIndex;
			this.testStartIndex = testStartIndex;
			this.testEndIndex = testEndIndex;
		}
	}

	int getNumberOfWindows();

	int getCurrentTrainSetSize();

	int getCurrentTestSetSize();

	/**
	 * @return the windows of the last iteration
	 */
	IterationInfo getCurrentInfo();
}
