/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** A table with sorting. */
public class ExtendedJTable extends JTable {

	private static final long serialVersionUID = 1L;

	public ExtendedJTable(TableModel model, boolean sortable) {
		super(model);
		setAutoCreateRowSorter(sortable);
	}
}
