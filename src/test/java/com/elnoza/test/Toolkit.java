/*
 * Builds short process XML for the toolkit tests and reads their results. op, param and connect
 * produce elements by string concatenation with single-quoted attributes and no escaping, and
 * sequence and validation are built from them. licensed and repository change shared state, the
 * licence sets through Licences and the repository setting through ParameterService, which stays
 * set for later tests. elements and column turn results into lists for assertions.
 */
package com.elnoza.test;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the toolkit tests: the licence state (from the tests only), the local repository and
 * short process XML.
 */
public final class Toolkit {

	public static final String OPS = "com.elnoza.operator.";

	private Toolkit() {}

	/** Marks the toolkit as licensed (or not) in the licence manager, from the test only. */
	public static void licensed(boolean licensed) throws ReflectiveOperationException {
		// Only the valid-and-maintained set changes; VALID_PRODUCTS is left as it is.
		Licences.maintained("rmx_toolkit", licensed);
	}

	/** Makes the folder the local repository ("//Local/..."). */
	public static void repository(Path folder) {
		ParameterService.setParameterValue(RepositoryManager.SETTING_REPOSITORY, folder.toString());
	}

	/** @return an operator element: class (after com.elnoza.operator.), name, and inner XML */
	public static String op(String name, String className, String inner) {
		// A name starting with "com." is taken as fully qualified, so host operators pass through
		// as they are; any other gets the prefix, so "io.StoreResultOperator" becomes
		// com.elnoza.operator.io.StoreResultOperator.
		String fullName = className.startsWith("com.") ? className : OPS + className;
		return "<operator name='" + name + "' class='" + fullName + "'>" + inner + "</operator>";
	}

	public static String param(String key, Object value) {
		// The value is turned into text by concatenation, so true gives "true" and 5 gives "5".
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

	/** A connection; an empty operator name stands for the enclosing process's own ports. */
	public static String connect(String fromOp, String fromPort, String toOp, String toPort) {
		// Example: connect("", "input 1", "store", "input") gives <connect from_port='input 1'
		// to_op='store' to_port='input'/>.
		return "<connect" + (fromOp.isEmpty() ? "" : " from_op='" + fromOp + "'") + " from_port='" + fromPort + "'"
				+ (toOp.isEmpty() ? "" : " to_op='" + toOp + "'") + " to_port='" + toPort + "'/>";
	}

	/** An operator making count examples of one real attribute "name", counting from offset. */
	public static String sequence(String name, Object count, Object offset, String attribute) {
		// count and offset are Objects, so callers may pass numbers or text, written as they are
		// by param.
		return op(name, "data.generation.GenerateSequenceDataOperator",
				param("number_of_examples", count) + param("offset", offset) + param("new_attribute", attribute));
	}

	/**
	 * Sliding Window Validation "swv" over the timestamp attribute t, training the host's mean
	 * learner and measuring the absolute error of its model.
	 */
	public static String validation(String parameters) {
		// The given parameters come before the two inner processes: the first trains the mean
		// learner on the training set, and the second measures the absolute error of its model on
		// the test set, each sending its output to the inner port of the same name.
		return op("swv", "validation.SlidingWindowValidationOperator", param("timestamp_attribute", "t") + parameters + "<process>"
				+ op("learn", "com.solrevex.operator.learner.MeanLearner", "") + connect("", "training set", "learn", "training set")
				+ connect("learn", "model", "", "model") + "</process><process>" + op("error", "com.solrevex.operator.performance.AbsoluteErrorOperator", "")
				+ connect("", "model", "error", "model") + connect("", "test set", "error", "test set") + connect("error", "performance", "", "performance")
				+ "</process>");
	}

	/** @return the objects of a collection, flattened */
	public static List<IOObject> elements(IOObject collection) {
		// The cast throws ClassCastException unless the object is an IOObjectCollection;
		// getObjectsRecursive flattens nested collections, and the copy into a new list lets
		// callers change the result.
		return new ArrayList<>(((IOObjectCollection<?>) collection).getObjectsRecursive());
	}

	/** @return the values of the attribute, in order */
	public static List<String> column(ExampleSet set, String attribute) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < set.size(); i++) {
			// The attribute is looked up by name for every example, and each value is as
			// getValueAsString gives it, such as "1" and "2" for the CSV rows 1 and 2.
			values.add(set.getExample(i).getValueAsString(set.getAttributes().get(attribute)));
		}
		return values;
	}
}
