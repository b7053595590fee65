/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.viewer;

import com.solrevex.datatable.DataTableExampleSetAdapter;
import com.solrevex.example.ExampleSet;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the examples of an example set in a table.
 */
public class DataViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTable table;

	public DataViewer(ExampleSet exampleSet, boolean providedFilter) {
		super(new BorderLayout());
		DataTableExampleSetAdapter data = new DataTableExampleSetAdapter(exampleSet, null);
		DefaultTableModel model = new DefaultTableModel(0, data.getNumberOfColumns());
		String[] names = new String[data.getNumberOfColumns()];
		for (int column = 0; column < names.length; column++) {
			names[column] = data.getColumnName(column);
		}
		model.setColumnIdentifiers(names);
		for (int row = 0; row < data.getNumberOfRows(); row++) {
			Object[] values = new Object[names.length];
			for (int column = 0; column < names.length; column++) {
				values[column] = data.getValueAsString(row, column);
			}
			model.addRow(values);
		}
		table = new JTable(model);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public JTable getTable() {
		return table;
	}
}
