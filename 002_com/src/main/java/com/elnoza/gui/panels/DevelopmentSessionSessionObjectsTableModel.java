/*
 * Keeps a sorted list of the session object names in the current development session and shows
 * each name with its renderer type name in a two-column Swing table. On construction it registers
 * as a session listener and loads from the session returned by that call. sessionChanged and
 * sessionObjectsChanged rebuild the list under a shared lock, then fire a full refresh; app object
 * and variable changes are ignored. The type column and getObject resolve each name against the
 * session on every call.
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
 * A table model to display currently active session objects.
 * 
 */
public class DevelopmentSessionSessionObjectsTableModel extends AbstractTableModel implements DevelopmentSession.SessionListener {

	private static final long serialVersionUID = 2510459825368362358L;

	private Session session;

	/**
	 * Sorted in natural String order; a table row index is the index into this list.
	 */
	private final Vector<String> sessionObjectNames = new Vector<String>();

	private final Object lock = new Object();

	public DevelopmentSessionSessionObjectsTableModel() {
		super();
		sessionChanged(DevelopmentSession.registerListener(this));
	}

	@Override
	public int getRowCount() {
		return sessionObjectNames.size();
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	public String getObjectName(int row) {
		return sessionObjectNames.get(row);
	}

	public IOObject getObject(int row) {
		// Looks the object up by the row's name at call time, so it returns the session's current
		// value.
		return session.getSessionObject(sessionObjectNames.get(row));
	}

	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return "Session Object Name";
		} else {
			return "Type";
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		synchronized (lock) {
			if (columnIndex == 0) {
				return sessionObjectNames.get(rowIndex);
			} else {
				return RendererService.getName(session.getSessionObject(sessionObjectNames.get(rowIndex)).getClass());
			}
		}
	}

	@Override
	public void sessionChanged(Session newSession) {
		synchronized (lock) {
			// The list is cleared before the null check, so a null session empties the table while
			// the old session reference remains for later sessionObjectsChanged calls.
			sessionObjectNames.clear();
			if (newSession != null) {
				this.session = newSession;
				sessionObjectNames.addAll(newSession.getSessionObjects());
				Collections.sort(sessionObjectNames);
			}
		}
		fireTableDataChanged();
	}

	@Override
	public void variablesChanged() {
	}

	@Override
	public void appObjectsChanged() {
	}

	@Override
	public void sessionObjectsChanged() {
		synchronized (lock) {
			sessionObjectNames.clear();
			if (session != null) {
				this.sessionObjectNames.addAll(session.getSessionObjects());
				Collections.sort(sessionObjectNames);
			}
		}
		fireTableDataChanged();
	}

}
