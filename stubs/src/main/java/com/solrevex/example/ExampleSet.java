/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;

/**
 * A view of examples of an example table through a set of attributes.
 */
public interface ExampleSet extends IOObject, Iterable<Example>, Cloneable {

	int size();

	Attributes getAttributes();

	Example getExample(int index);

	ExampleTable getExampleTable();

	void cleanup();

	Object clone();

	/** Recomputes the statistics of all attributes; the stand-in computes them when asked. */
	void recalculateAllAttributeStatistics();

	/** @return a statistic of the attribute: {@link Statistics#AVERAGE}, MINIMUM, … */
	double getStatistics(Attribute attribute, String statisticsName);
	/** @return the name of the object, as shown to the user */
	default String getName() {
		return "ExampleSet";
	}
}
