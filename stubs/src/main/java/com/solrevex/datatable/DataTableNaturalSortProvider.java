/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

import java.util.Comparator;

/**
 * Orders the rows of a data table by the values of one column.
 */
public class DataTableNaturalSortProvider {

	private final int column;
	private final boolean ascending;

	public DataTableNaturalSortProvider(int column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public Comparator<DataTableRow> getComparator() {
		Comparator<DataTableRow> comparator = Comparator.comparingDouble(row -> row.getValue(column));
		return ascending ? comparator : comparator.reversed();
	}
}
