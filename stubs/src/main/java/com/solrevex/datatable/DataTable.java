/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

/**
 * Rows of values under named columns.
 */
public interface DataTable {

	int getNumberOfRows();

	int getNumberOfColumns();

	String getColumnName(int column);

	String getValueAsString(int row, int column);
}
