/*
 * Suggests table names for the database connection named by the nearest enclosing
 * ConnectionProvider, or by the operator itself if it is one, through
 * MetaDataManager.getTableNames. The provider is resolved again on each getSuggestions call and
 * kept in a field. The refresh action then uses that field to reload the table names. op and cp
 * are shared by both paths and reassigned by both.
 */
package com.elnoza.parameter;

import com.elnoza.database.MetaDataManager;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * This suggestion provider is usually used by operators that operate on a
 * <em>specific table in a specific database</em>. It provides a list of the tables of that database.
 */
public class DatabaseTableSuggestionProvider implements SuggestionProvider<String> {

    private Operator op;
    private ConnectionProvider cp;
    private Operator refreshingOperator;
    private ResourceAction updateAction = null;

    public DatabaseTableSuggestionProvider(Operator op) {
        this.op = op;
        initResourceAction();
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        this.op = op;
        // refreshingOperator takes the provider found by the previous call, before cp is resolved
        // again below; on the first call cp is still null, so refreshingOperator is null.
        this.refreshingOperator = (Operator) cp;
        // try to get a more useful nesting connection provider
        cp = ConnectionProvider.getNestingConnectionProvider(op);
        if (cp == null && op instanceof ConnectionProvider) {
            // use this one if not defined differently
            cp = (ConnectionProvider) op;
        }
        // Without a provider there is no connection name, so the list is empty.
        if (cp == null) {
            return new ArrayList<>(0);
        }
        try {
            // Any OperatorException, for example from getConfigurableName, yields an empty list.
            return MetaDataManager.getInstance().getTableNames(cp.getConfigurableName(), refreshingOperator, op.getProcess().getRepositoryAccessor());
        } catch (OperatorException e) {
            return new ArrayList<>();
        }
    }

    @Override
    public ResourceAction getAction() {
        return updateAction;
    }

    private void initResourceAction() {
        updateAction = new ResourceAction(true, "database_extension.synchronize_with_database") { 

            private static final long serialVersionUID = -1826815807668103200L;

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // With a provider already resolved, the cached table names are reloaded;
                    // otherwise this run only resolves cp, and a later run performs the update.
                    if(cp != null) {
                        MetaDataManager.getInstance().updateTableNames(cp.getConfigurableName(), op.getProcess().getRepositoryAccessor(), refreshingOperator);
                    }
                    else {
                        cp = ConnectionProvider.getNestingConnectionProvider(op);
                        if (cp == null && op instanceof ConnectionProvider) {
                            // use this one if not defined differently
                            cp = (ConnectionProvider) op;
                        }
                    }
                    
                } catch (OperatorException e1) {
                    // An error from the connection name or the update ends the action silently.
                    return;
                }
                
            }
        };
    }

}
