/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.datatable.DataTable;
import com.solrevex.operator.IOContainer;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A renderer showing a result as the table of its data table.
 */
public abstract class AbstractDataTableTableRenderer extends AbstractRenderer {

	public abstract DataTable getDataTable(Object renderable, IOContainer ioContainer, boolean isRendering);

	public boolean isAutoresize() {
		return true;
	}

	@Override
	public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
		DataTable dataTable = getDataTable(renderable, ioContainer, true);
		JTable table = new JTable(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return dataTable.getNumberOfRows();
			}

			@Override
			public int getColumnCount() {
				return dataTable.getNumberOfColumns();
			}

			@Override
			public String getColumnName(int column) {
				return dataTable.getColumnName(column);
			}

			@Override
			public Object getValueAt(int row, int column) {
				return dataTable.getValueAsString(row, column);
			}
		});
		table.setAutoResizeMode(isAutoresize() ? JTable.AUTO_RESIZE_ALL_COLUMNS : JTable.AUTO_RESIZE_OFF);
		return new JScrollPane(table);
	}
}
