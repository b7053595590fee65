/*
 * Base of the window generators. configure reads size, step and count from an operator, and
 * generateWindows then asks the subclass for each window by index, counting up from 0. configure
 * has to run first: before it, all three fields are 0 and generateWindows returns an empty list.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates windows relative to the current example: pairs of a start and an end offset, both
 * inclusive, 0 being the current example and negative offsets earlier ones. The windows are
 * number_of_windows windows of window_size examples, the first ending at the current example.
 */
public abstract class AbstractWindowGenerator {

	/**
	 * These are set only by configure; subclasses read them in generateWindow.
	 */
	protected int windowSize;
	protected int windowStep;
	protected int numberOfWindows;

	/**
	 * Reads the window parameters of the operator.
	 */
	public void configure(Operator operator) throws UndefinedParameterError {
		windowSize = operator.getParameterAsInt(WindowGenerators.PARAMETER_WINDOW_SIZE);
		windowStep = operator.getParameterAsInt(WindowGenerators.PARAMETER_WINDOW_STEP);
		numberOfWindows = operator.getParameterAsInt(WindowGenerators.PARAMETER_NUMBER_OF_WINDOWS);
	}

	/**
	 * @return the windows as pairs of start and end offset
	 */
	public List<Pair<Integer, Integer>> generateWindows() {
		List<Pair<Integer, Integer>> windows = new ArrayList<>(numberOfWindows);
		// The list keeps index order, so position i holds the window of index i.
		for (int i = 0; i < numberOfWindows; i++) {
			windows.add(generateWindow(i));
		}
		return windows;
	}

	/**
	 * @return the window of the index, counted from the one ending at the current example
	 */
	protected abstract Pair<Integer, Integer> generateWindow(int index);
}
