/*
 * Copies an example set's values into a dense real matrix: rows follow the example order and
 * columns follow the attribute iteration order. Values are read once when the matrix is built, so
 * later changes to the example set do not show in the matrix.
 */
package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

/**
 * The values of an example set as a matrix: one row per example, one column per regular
 * attribute, in the order of the attributes.
 */
public class ExampleSetMatrix extends Array2DRowRealMatrix {

	private static final long serialVersionUID = 1L;

	public ExampleSetMatrix(ExampleSet exampleSet) {
		// Passing false makes the matrix use the new array directly instead of copying it again.
		super(valuesOf(exampleSet), false);
	}

	private static double[][] valuesOf(ExampleSet exampleSet) {
		// The number of columns is the attribute count, which must match how many attributes the
		// inner loop iterates.
		double[][] values = new double[exampleSet.size()][exampleSet.getAttributes().size()];
		int row = 0;
		for (Example example : exampleSet) {
			int column = 0;
			for (Attribute attribute : exampleSet.getAttributes()) {
				values[row][column++] = example.getValue(attribute);
			}
			row++;
		}
		return values;
	}
}
