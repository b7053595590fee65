/*
 * Backs a three-column Swing table with the non-internal variables of the current development
 * session, showing each variable's name, its live session value and the web app's default value.
 * The constructor registers the model as a session listener and fills the rows from the session
 * that registration returns. sessionChanged and variablesChanged rebuild the sorted row list under
 * a shared lock, then fire a full table refresh. Edits to the value column are written straight
 * back to the session.
 */
package com.elnoza.gui.panels;

import com.elnoza.webapp.DevelopmentSession;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.solrevex.tools.container.Pair;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class DevelopmentSessionVariablesTableModel
        extends AbstractTableModel
        implements
            DevelopmentSession.SessionListener {

    private static final long serialVersionUID = 2510459825368362358L;
    private Session session;
    /**
     * Each row pairs a variable with its default value, captured when the rows are rebuilt; the
     * third column reads this snapshot, while the value column queries the session on every call.
     */
    private final Vector<Pair<Variable, String>> variables = new Vector<>();
    private final Object lock = new Object();

    public DevelopmentSessionVariablesTableModel() {
        // The session returned by registration may be null, in which case the table starts with no
        // rows and no session.
        sessionChanged(DevelopmentSession.registerListener(this));
    }

    @Override
    public int getRowCount() {
        return variables.size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Only the value column is written, matching isCellEditable; edits to any other column are
        // silently dropped.
        if (columnIndex == 1) {
            Variable variable = variables.get(rowIndex).getFirst();
            session.setVariable(variable, aValue.toString());
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1;
    }

    public String getVariableName(int row) {
        return variables.get(row).getFirst().getName();
    }

    public String getValue(int row) {
        return session.getVariable(variables.get(row).getFirst());
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return "Variable";
        } else if (column == 1) {
            return "Value";
        } else {
            return "Init. Value";
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        synchronized (lock) {
            if (columnIndex == 0) {
                return variables.get(rowIndex).getFirst().getName();
            } else if (columnIndex == 1) {
                return session.getVariable(variables.get(rowIndex).getFirst());
            }
            return variables.get(rowIndex).getSecond();
        }
    }

    @Override
    public void sessionChanged(Session newSession) {
        synchronized (lock) {
            // When newSession is null the rows are cleared but the previous session reference is
            // kept, so a later variablesChanged rebuilds from that old session.
            variables.clear();
            if (newSession != null) {
                this.session = newSession;
                newSession.getVariables()
                        .stream()
                        .filter(v -> !v.isInternal())
                        .sorted()
                        .forEach(v -> variables.add(new Pair<>(v, session.getWebApp().getVariableDefault(v))));
            }
        }
        // Fired after the lock is released, so the table re-reads the row count and every cell
        // from the rebuilt list.
        fireTableDataChanged();
    }

    @Override
    public void variablesChanged() {
        synchronized (lock) {
            variables.clear();
            if (session != null) {
                session.getVariables()
                        .stream()
                        .filter(v -> !v.isInternal())
                        .sorted()
                        .forEach(v -> variables.add(new Pair<>(v, session.getWebApp().getVariableDefault(v))));
            }
        }
        fireTableDataChanged();
    }

    @Override
    public void sessionObjectsChanged() {
    }

    @Override
    public void appObjectsChanged() {
    }

}
