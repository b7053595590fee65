/*
 * Swing table model over a copy of a QueryMetaData's columns, one row per column with its name and
 * the name of its value type. A static helper wraps it in a JTable without row selection for use
 * in tool tips.
 */
package com.elnoza.gui.renderer.metadata;

import com.elnoza.objects.database.QueryMetaData;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.Ontology;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The columns of a database table or query and their types, as a table model.
 */
public class DatabaseTableMetaDataTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "Column", "Type" };

	private final List<AttributeMetaData> attributes;

	public DatabaseTableMetaDataTableModel(QueryMetaData metaData) {
		// The columns are copied into a new list, so later changes to the meta data don't change
		// the rows of a table already built.
		this.attributes = new ArrayList<>(metaData.getAttributes());
	}

	@Override
	public int getRowCount() {
		return attributes.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		AttributeMetaData attribute = attributes.get(row);
		// Column 0 gives the name; any other column gives the type name, found by using the value
		// type as an index into Ontology's name array.
		return column == 0 ? attribute.getName() : Ontology.VALUE_TYPE_NAMES[attribute.getValueType()];
	}

	/** @return a table of the columns of the meta data, for a port's tool tip */
	public static Component makeTableForToolTip(QueryMetaData metaData) {
		JTable table = new JTable(new DatabaseTableMetaDataTableModel(metaData));
		table.setRowSelectionAllowed(false);
		return table;
	}
}
