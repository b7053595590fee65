/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import java.util.Arrays;

/**
 * A data row held in a double array; columns beyond the array read as missing.
 */
public class DoubleArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	public double[] getData() {
		return data;
	}

	@Override
	public double get(int index) {
		return index >= 0 && index < data.length ? data[index] : Double.NaN;
	}

	@Override
	public void set(int index, double value) {
		ensureNumberOfColumns(index + 1);
		data[index] = value;
	}

	@Override
	public void ensureNumberOfColumns(int numberOfColumns) {
		if (data.length < numberOfColumns) {
			int oldLength = data.length;
			data = Arrays.copyOf(data, numberOfColumns);
			Arrays.fill(data, oldLength, numberOfColumns, Double.NaN);
		}
	}
}
