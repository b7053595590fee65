/*
 * Callback interface through which a table row index is reported when selected.
 */
package com.elnoza.gui.event;

public interface RowSelectionEventListener {

	public void rowSelected(int row);

}
