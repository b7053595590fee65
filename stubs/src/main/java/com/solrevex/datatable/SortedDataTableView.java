/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A data table showing the rows of another one in order; rows added go to the other table.
 */
public class SortedDataTableView implements DataTable {

	private final DataTable table;
	private final DataTableNaturalSortProvider sortProvider;

	public SortedDataTableView(DataTable table, DataTableNaturalSortProvider sortProvider) {
		this.table = table;
		this.sortProvider = sortProvider;
	}

	private List<DataTableRow> sortedRows() {
		List<DataTableRow> rows = new ArrayList<>();
		table.forEach(rows::add);
		rows.sort(sortProvider.getComparator());
		return rows;
	}

	@Override
	public String getName() {
		return table.getName();
	}

	@Override
	public int getNumberOfColumns() {
		return table.getNumberOfColumns();
	}

	@Override
	public String getColumnName(int column) {
		return table.getColumnName(column);
	}

	@Override
	public void add(DataTableRow row) {
		table.add(row);
	}

	@Override
	public int getNumberOfRows() {
		return table.getNumberOfRows();
	}

	@Override
	public DataTableRow getRow(int index) {
		return sortedRows().get(index);
	}

	@Override
	public double mapString(int column, String value) {
		return table.mapString(column, value);
	}

	@Override
	public String getValueAsString(int row, int column) {
		DataTableRow sorted = getRow(row);
		for (int i = 0; i < table.getNumberOfRows(); i++) {
			if (table.getRow(i) == sorted) {
				return table.getValueAsString(i, column);
			}
		}
		return null;
	}

	@Override
	public Iterator<DataTableRow> iterator() {
		return sortedRows().iterator();
	}
}
