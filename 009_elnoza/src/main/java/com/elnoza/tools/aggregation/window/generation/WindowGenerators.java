/*
 * Holds the parameter keys and types for window generation, and picks the generator class by the
 * index of the window_type category. evaluateParameters instantiates the chosen class and
 * configures it from the same operator, so the parameters from getParameterTypes must be
 * registered on that operator first.
 */
package com.elnoza.tools.aggregation.window.generation;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of window generation and their parameters: sliding windows of one size, each step
 * examples further back, or growing windows all ending at the current example, each step examples
 * longer.
 */
public final class WindowGenerators {

	public static final String PARAMETER_WINDOW_TYPE = "window_type";
	public static final String PARAMETER_WINDOW_SIZE = "window_size";
	public static final String PARAMETER_WINDOW_STEP = "window_step";
	public static final String PARAMETER_NUMBER_OF_WINDOWS = "number_of_windows";

	/**
	 * The indexes must match GENERATORS: 0 is sliding and 1 is growing.
	 */
	public static final String[] WINDOW_TYPES = { "sliding", "growing" };

	/** Windows of the same size, each step examples further back. */
	public static class SlidingWindowGenerator extends AbstractWindowGenerator {

		@Override
		protected Pair<Integer, Integer> generateWindow(int index) {
			// Example with size 3 and step 2: index 0 gives [-2, 0], index 1 ends at -2 and gives
			// [-4, -2], and index 2 gives [-6, -4]. A step smaller than the size makes windows
			// overlap; a larger step leaves gaps.
			int end = -index * windowStep;
			return new Pair<>(end - windowSize + 1, end);
		}
	}

	/** Windows ending at the current example, each step examples longer than the one before. */
	public static class GrowingWindowGenerator extends AbstractWindowGenerator {

		@Override
		protected Pair<Integer, Integer> generateWindow(int index) {
			// Example with size 3 and step 2: index 0 gives [-2, 0], index 1 gives [-4, 0] and
			// index 2 gives [-6, 0]. Window i holds size + i * step examples.
			return new Pair<>(-(windowSize + index * windowStep) + 1, 0);
		}
	}

	/**
	 * This list is in the same order as WINDOW_TYPES, because the category parameter is read as an
	 * index into it.
	 */
	private static final List<Class<? extends AbstractWindowGenerator>> GENERATORS = List.of(SlidingWindowGenerator.class,
			GrowingWindowGenerator.class);

	private WindowGenerators() {}

	/**
	 * @return the window generator the operator's parameters select, configured by them
	 */
	@SuppressWarnings("deprecation")
	public static AbstractWindowGenerator evaluateParameters(Operator operator) throws InstantiationException, IllegalAccessException,
			UndefinedParameterError {
		// Class.newInstance needs a no-argument constructor that it can access; the nested public
		// classes get one by default.
		AbstractWindowGenerator generator = GENERATORS.get(operator.getParameterAsInt(PARAMETER_WINDOW_TYPE)).newInstance();
		generator.configure(operator);
		return generator;
	}

	/**
	 * @return the number of windows the operator's parameters ask for, 0 while unknown
	 */
	public static int getWindowCount(Operator operator) {
		try {
			return operator.getParameterAsInt(PARAMETER_NUMBER_OF_WINDOWS);
		} catch (UndefinedParameterError e) {
			return 0;
		}
	}

	public static List<ParameterType> getParameterTypes(ParameterHandler handler) {
		List<ParameterType> types = new ArrayList<>();
		// Every parameter here is non-expert. Each integer allows 1 up to Integer.MAX_VALUE and
		// defaults to 1, and the window type defaults to index 0, sliding.
		ParameterType type = new ParameterTypeCategory(PARAMETER_WINDOW_TYPE, "How the windows are built: of one size sliding back, or growing.",
				WINDOW_TYPES, 0);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_WINDOW_SIZE, "The number of examples of a (the first) window.", 1, Integer.MAX_VALUE, 1);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_WINDOW_STEP,
				"Sliding windows: how many examples each window lies further back. Growing windows: how many examples each is longer.", 1,
				Integer.MAX_VALUE, 1);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeInt(PARAMETER_NUMBER_OF_WINDOWS, "The number of windows.", 1, Integer.MAX_VALUE, 1);
		type.setExpert(false);
		types.add(type);
		return types;
	}
}
