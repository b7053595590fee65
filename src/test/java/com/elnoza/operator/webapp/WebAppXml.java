/*
 * Builds the process XML of the web-app builder tests by plain string concatenation, with
 * single-quoted attributes and no escaping, so names, keys and values must hold no quotes or angle
 * brackets. op wraps parameter text and subprocess bodies in an operator element, and p and list
 * make that parameter text. connect and to link an operator's port to the enclosing subprocess,
 * process wraps operators in a root wired to "result 1", and app is op for the operator named
 * "app".
 */
package com.elnoza.operator.webapp;

/**
 * Short forms of the process XML of web-app builder tests.
 */
final class WebAppXml {

	static final String PRODUCT = "rmx_webapp_builder";
	private static final String PACKAGE = "com.elnoza.operator.webapp.";

	private WebAppXml() {}

	/** An operator of a class named relative to com.elnoza.operator.webapp, with its subprocesses. */
	static String op(String name, String className, String parameters, String... subprocesses) {
		// The class is the package prefix plus the short name, so "CreateWebAppOperator" becomes a
		// fully qualified class, and the parameters come before any process children.
		StringBuilder xml = new StringBuilder("<operator name='" + name + "' class='" + PACKAGE + className + "'>" + parameters);
		for (String subprocess : subprocesses) {
			// A null subprocess is skipped, so a caller can leave out an optional subprocess and
			// keep the later ones in order.
			if (subprocess == null) {
				continue;
			}
			xml.append("<process>").append(subprocess).append("</process>");
		}
		return xml.append("</operator>\n").toString();
	}

	/** Parameters from keys and values. */
	static String p(String... keysAndValues) {
		StringBuilder xml = new StringBuilder();
		// Arguments are read in pairs, so their count must be even: with an odd count the last
		// key's value index is out of range and the call throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			xml.append("<parameter key='").append(keysAndValues[i]).append("' value='").append(keysAndValues[i + 1]).append("'/>");
		}
		return xml.toString();
	}

	/** A list parameter from keys and values. */
	static String list(String key, String... keysAndValues) {
		return "<list key='" + key + "'>" + p(keysAndValues) + "</list>";
	}

	/** Connects an operator's port to a port of the enclosing subprocess. */
	static String connect(String operator, String port, String innerSink) {
		// There is no to_op, so the link ends at the named inner sink of the enclosing subprocess.
		return "<connect from_op='" + operator + "' from_port='" + port + "' to_port='" + innerSink + "'/>\n";
	}

	/** Connects an operator's "component" port to a port of the enclosing subprocess. */
	static String to(String operator, String innerSink) {
		return connect(operator, "component", innerSink);
	}

	/** A root process of the operators whose first port named is its result. */
	static String process(String operators, String resultOperator, String resultPort) {
		// Only the named port is wired to "result 1"; every other connection must already be in
		// the operators text.
		return "<process>" + operators + "<connect from_op='" + resultOperator + "' from_port='" + resultPort
				+ "' to_port='result 1'/></process>";
	}

	/** A web app of the columns. */
	static String app(String parameters, String... columns) {
		return op("app", "CreateWebAppOperator", parameters, columns);
	}
}
