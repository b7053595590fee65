/*
 * Builds the XML for a process holding one operator named "op", plus its parameters and lists, and
 * reads cells back from the resulting example sets. Port names starting with "input " or "result "
 * are the process's own ports; any other name is a port of op.
 */
package com.elnoza.operator.statistics;

import com.solrevex.example.ExampleSet;

/**
 * Builds processes of one operator named "op" and reads the tables they give.
 */
public final class StatisticsProcess {

	private StatisticsProcess() {}

	/**
	 * @param parameters
	 *            the operator's parameter and list elements
	 * @param connections
	 *            "FROM>TO": "input N" and "result N" are the process's ports, any other name a port
	 *            of the operator
	 */
	public static String process(Class<?> operatorClass, String parameters, String... connections) {
		StringBuilder xml = new StringBuilder("<process><operator name='op' class='" + operatorClass.getName() + "'>" + parameters
				+ "</operator>");
		for (String connection : connections) {
			// For "input 1>example set input" this gives from_port='input 1' without from_op, and
			// to_op='op' to_port='example set input'. Port names must not contain ">".
			String[] ends = connection.split(">");
			xml.append("<connect ").append(ends[0].startsWith("input ") ? "" : "from_op='op' ").append("from_port='").append(ends[0])
					.append("' ").append(ends[1].startsWith("result ") ? "" : "to_op='op' ").append("to_port='").append(ends[1])
					.append("'/>");
		}
		return xml.append("</process>").toString();
	}

	public static String parameter(String key, Object value) {
		return "<parameter key='" + key + "' value='" + value + "'/>";
	}

	/** A list parameter of the key-value pairs given one after the other. */
	public static String list(String key, String... keysAndValues) {
		StringBuilder xml = new StringBuilder("<list key='" + key + "'>");
		// The arguments must come in key, value pairs; a key without a value runs past the end of
		// the array.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			xml.append(parameter(keysAndValues[i], keysAndValues[i + 1]));
		}
		return xml.append("</list>").toString();
	}

	public static double value(ExampleSet set, int row, String column) {
		// Returns the raw numeric value of the cell, while text returns its string form.
		return set.getExample(row).getValue(set.getAttributes().get(column));
	}

	public static String text(ExampleSet set, int row, String column) {
		return set.getExample(row).getValueAsString(set.getAttributes().get(column));
	}
}
