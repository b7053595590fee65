/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rows of values under named columns.
 */
public interface DataTable extends Iterable<DataTableRow> {

	int getNumberOfRows();

	int getNumberOfColumns();

	String getColumnName(int column);

	String getValueAsString(int row, int column);

	/** @return the name a process keeps the table under, or null */
	default String getName() {
		return null;
	}

	/** Adds a row; tables only shown refuse. */
	default void add(DataTableRow row) {
		throw new UnsupportedOperationException("Rows cannot be added to this table");
	}

	default DataTableRow getRow(int index) {
		throw new UnsupportedOperationException("This table has no numeric rows");
	}

	/** @return the index that stands for the text in the column */
	default double mapString(int column, String value) {
		throw new UnsupportedOperationException("This table maps no texts");
	}

	@Override
	default Iterator<DataTableRow> iterator() {
		List<DataTableRow> rows = new ArrayList<>();
		for (int i = 0; i < getNumberOfRows(); i++) {
			rows.add(getRow(i));
		}
		return rows.iterator();
	}
}
