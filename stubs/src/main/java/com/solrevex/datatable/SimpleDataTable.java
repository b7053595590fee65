/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A data table holding its rows in memory.
 */
public class SimpleDataTable implements DataTable {

	private final String name;
	private final String[] columnNames;
	private final List<DataTableRow> rows = new ArrayList<>();
	private final Map<Integer, List<String>> mappings = new HashMap<>();

	public SimpleDataTable(String name, String[] columnNames) {
		this.name = name;
		this.columnNames = columnNames;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumberOfColumns() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	@Override
	public synchronized void add(DataTableRow row) {
		rows.add(row);
	}

	@Override
	public synchronized int getNumberOfRows() {
		return rows.size();
	}

	@Override
	public synchronized DataTableRow getRow(int index) {
		return rows.get(index);
	}

	@Override
	public synchronized double mapString(int column, String value) {
		List<String> mapping = mappings.computeIfAbsent(column, c -> new ArrayList<>());
		int index = mapping.indexOf(value);
		if (index < 0) {
			mapping.add(value);
			index = mapping.size() - 1;
		}
		return index;
	}

	@Override
	public synchronized String getValueAsString(int row, int column) {
		double value = rows.get(row).getValue(column);
		List<String> mapping = mappings.get(column);
		return mapping != null && !Double.isNaN(value) ? mapping.get((int) value) : String.valueOf(value);
	}

	@Override
	public synchronized Iterator<DataTableRow> iterator() {
		return new ArrayList<>(rows).iterator();
	}
}
