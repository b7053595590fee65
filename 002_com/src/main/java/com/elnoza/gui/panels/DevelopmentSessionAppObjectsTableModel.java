/*
 * Keeps a sorted list of the app object names in the current development session and shows each
 * name with its renderer type name in a two-column Swing table. It registers itself as a session
 * listener on construction and loads its names from the session returned there. sessionChanged and
 * appObjectsChanged both rebuild the list under a shared lock and then fire a full table refresh.
 * Objects are not cached: the type column and getObject look each name up in the session on every
 * call.
 */
package com.elnoza.gui.panels;

import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Session;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;

import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * A table model to display currently active application objects.
 * 
 */
public class DevelopmentSessionAppObjectsTableModel extends AbstractTableModel implements DevelopmentSession.SessionListener {

	private static final long serialVersionUID = 2510459825368362358L;

	private Session session;

	/**
	 * Kept in natural String order, so a row index in the table is the index into this list.
	 */
	private Vector<String> appObjectNames = new Vector<String>();

	private final Object lock = new Object();

	public DevelopmentSessionAppObjectsTableModel() {
		super();
		sessionChanged(DevelopmentSession.registerListener(this));
	}

	@Override
	public int getRowCount() {
		return appObjectNames.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	public String getObjectName(int row) {
		return appObjectNames.get(row);
	}

	public IOObject getObject(int row) {
		// Resolves the object from the session by the row's name on each call, so it returns the
		// session's current value.
		return session.getAppObject(appObjectNames.get(row));
	}

	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return "App Object Name";
		} else {
			return "Type";
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		synchronized (lock) {
			if (columnIndex == 0) {
				return appObjectNames.get(rowIndex);
			} else {
				return RendererService.getName(session.getAppObject(appObjectNames.get(rowIndex)).getClass());
			}
		}
	}

	@Override
	public void sessionChanged(Session newSession) {
		synchronized (lock) {
			// The list is cleared before the null check, so a null session empties the table while
			// the previous session reference is kept for later appObjectsChanged calls.
			appObjectNames.clear();
			if (newSession != null) {
				this.session = newSession;
				appObjectNames.addAll(newSession.getAppObjects());
				Collections.sort(appObjectNames);
			}
		}
		fireTableDataChanged();
	}

	@Override
	public void variablesChanged() {
	}

	@Override
	public void appObjectsChanged() {
		synchronized (lock) {
			appObjectNames.clear();
			if (session != null) {
				this.appObjectNames.addAll(session.getAppObjects());
				Collections.sort(appObjectNames);
			}
		}
		fireTableDataChanged();
	}

	@Override
	public void sessionObjectsChanged() {
	}

}
