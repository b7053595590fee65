/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.visualization.dependencies;

import com.solrevex.operator.ResultObjectAdapter;

import Jama.Matrix;

/**
 * A square matrix of numbers whose rows and columns are named alike, e.g. a correlation matrix.
 */
public class NumericalMatrix extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] columnNames;
	private final Matrix matrix;
	private final boolean symmetrical;

	public NumericalMatrix(String name, String[] columnNames, Matrix matrix, boolean symmetrical) {
		this.name = name;
		this.columnNames = columnNames;
		this.matrix = matrix;
		this.symmetrical = symmetrical;
	}

	@Override
	public String getName() {
		return name;
	}

	public int getNumberOfRows() {
		return matrix.getRowDimension();
	}

	public int getNumberOfColumns() {
		return matrix.getColumnDimension();
	}

	public String getRowName(int index) {
		return columnNames[index];
	}

	public String getColumnName(int index) {
		return columnNames[index];
	}

	public double getValue(int row, int column) {
		return matrix.get(row, column);
	}

	/** The matrix as a tab-separated table with the names as header and first column. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(name);
		for (String columnName : columnNames) {
			builder.append('\t').append(columnName);
		}
		for (int row = 0; row < getNumberOfRows(); row++) {
			builder.append('\n').append(getRowName(row));
			for (int column = 0; column < getNumberOfColumns(); column++) {
				builder.append('\t').append(getValue(row, column));
			}
		}
		return builder.toString();
	}
}
