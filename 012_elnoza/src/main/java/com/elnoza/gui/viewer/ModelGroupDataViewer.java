package com.elnoza.gui.viewer;

import com.elnoza.gui.event.RowSelectionEventListener;
import com.solrevex.gui.viewer.DataViewerTable;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPopupMenu;

/**
 * The {@link ModelGroupDataViewer} is an extension to the normal {@link DataViewerTable} with a
 * convinient {@link #registerRowSelectedListener(RowSelectionEventListener)}
 */
public class ModelGroupDataViewer extends DataViewerTable {

    /**
     * Listeners are notified in registration order; the same listener registered twice is called
     * twice.
     */
    private List<RowSelectionEventListener> listeners = new LinkedList<>();

    /**
     * Constructor
     */
    public ModelGroupDataViewer() {
        super();
    }

    /**
     * Register a {@link RowSelectionEventListener} to this table
     * 
     * @param listener
     *            the listener to register
     * @return the result of {@link LinkedList#add(Object)}
     */
    public boolean registerRowSelectedListener(RowSelectionEventListener listener) {
        return listeners.add(listener);
    }

    /**
     * Shows no popup menu at all.
     * 
     * @param menu
     * @param location
     */
    @Override
    protected void showPopupMenu(JPopupMenu menu, Point location) {

    }

    /**
     * Listeners get the view row index before the table updates its own selection. This happens on
     * every selection change, including a repeated click on the same row.
     */
    @Override
    public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
        for (RowSelectionEventListener listener : listeners) {
            listener.rowSelected(rowIndex);
        }
        super.changeSelection(rowIndex, columnIndex, toggle, extend);

    }

    /**
     * The empty body turns off the mouse-release handling of DataViewerTable.
     */
    @Override
    public void mouseReleased(MouseEvent e) {}

    private static final long serialVersionUID = 1315390387813920359L;
}
