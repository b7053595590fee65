/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

/**
 * A row holding its values.
 */
public class SimpleDataTableRow implements DataTableRow {

	private final double[] values;

	public SimpleDataTableRow(double[] values) {
		this.values = values;
	}

	public SimpleDataTableRow(DataTableRow row) {
		values = new double[row.getNumberOfValues()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.getValue(i);
		}
	}

	public double[] getValues() {
		return values;
	}

	@Override
	public int getNumberOfValues() {
		return values.length;
	}

	@Override
	public double getValue(int index) {
		return values[index];
	}
}
