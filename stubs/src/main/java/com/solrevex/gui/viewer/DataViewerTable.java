/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.viewer;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A table showing the examples of an example set, one column per attribute.
 */
public class DataViewerTable extends JTable implements MouseListener {

	private static final long serialVersionUID = 1L;

	public DataViewerTable() {
		addMouseListener(this);
	}

	public void setExampleSet(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		Iterator<Attribute> iterator = exampleSet.getAttributes().allAttributes();
		while (iterator.hasNext()) {
			attributes.add(iterator.next());
		}
		setModel(new AbstractTableModel() {

			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount() {
				return exampleSet.size();
			}

			@Override
			public int getColumnCount() {
				return attributes.size();
			}

			@Override
			public String getColumnName(int column) {
				return attributes.get(column).getName();
			}

			@Override
			public Object getValueAt(int row, int column) {
				return exampleSet.getExample(row).getValueAsString(attributes.get(column));
			}
		});
	}

	public void setSortable(boolean sortable) {
		setAutoCreateRowSorter(sortable);
	}

	/** @return the row of the example set shown at the row of the view */
	public int getModelIndex(int viewRow) {
		return convertRowIndexToModel(viewRow);
	}

	/** Fits the columns to their content; the stand-in keeps the default widths. */
	public void unpack() {}

	protected void showPopupMenu(JPopupMenu menu, Point location) {
		menu.show(this, location.x, location.y);
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {}

	/** Shows the popup menu of the table where asked. */
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger() && getComponentPopupMenu() != null) {
			showPopupMenu(getComponentPopupMenu(), e.getPoint());
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}
}
