/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

/**
 * A row of numbers of a data table.
 */
public interface DataTableRow {

	int getNumberOfValues();

	double getValue(int index);
}
