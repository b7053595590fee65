/*
 * Concatenates example sets row by row into one new set whose attributes come from the first set.
 */
package com.elnoza.tools;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;

import java.util.List;

/**
 * Appends example sets of the same attributes to one another.
 */
public final class ExampleSetAppender {

	private ExampleSetAppender() {}

	/**
	 * @return one example set holding the examples of all sets in order, with the attributes of
	 *         the first, or null for no sets
	 */
	public static ExampleSet merge(List<ExampleSet> sets, Operator operator) throws OperatorException {
		if (sets.isEmpty()) {
			return null;
		}
		ExampleSetCreator creator = new ExampleSetCreator(sets.get(0));
		// Every example of every set, the first set included, is copied into the creator's open
		// row and committed as a new row. A list that holds only empty sets commits no rows.
		for (ExampleSet set : sets) {
			for (Example example : set) {
				creator.setValuesByExample(example);
				creator.commit();
			}
		}
		return creator.finish();
	}
}
