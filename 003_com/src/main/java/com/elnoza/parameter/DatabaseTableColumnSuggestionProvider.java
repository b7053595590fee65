/*
 * Suggests column names for one table, taken either from a table-name parameter plus the
 * connection name of the nesting or own ConnectionProvider, or from QueryMetaData arriving at an
 * input port. Column lists come from the MetaDataManager cache through getAttributes. The attached
 * action asks MetaDataManager to reload the columns of that table, passing refreshingOperator
 * along. getSuggestions and the action resolve table and connection names in the same order, and
 * both return with nothing when a step fails or a name is missing.
 */
package com.elnoza.parameter;

import com.elnoza.database.MetaDataManager;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.IncompatibleMDClassException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaDataUnderspecifiedError;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.ProgressListener;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * This suggestion provider is usually used by operators that operate on a
 * <em>specific table in a specific database</em>. It provides a list of the columns of that
 * table.
 * 
 */
public class DatabaseTableColumnSuggestionProvider implements SuggestionProvider<String> {

    /**
     * Captured at construction; the action reads parameters and the process from it, while
     * getSuggestions uses the operator passed in.
     */
    private Operator op;
    /**
     * Null in the port-based form; otherwise the nearest nesting provider, or the operator itself.
     */
    private ConnectionProvider cp;
    private String tableParameterKey;
    private InputPort queryMetaData;
    /**
     * Passed to MetaDataManager with each lookup and refresh: the provider cast to Operator in the
     * table-parameter form, the operator itself in the port form.
     */
    private Operator refreshingOperator;
    private ResourceAction updateAction = null;

    public DatabaseTableColumnSuggestionProvider(Operator op, String tableParameterKey) {
        this.op = op;
        this.cp = ConnectionProvider.getNestingConnectionProvider(op);
        // A nesting provider takes precedence; the operator is used only when none encloses it. If
        // neither exists cp stays null and getSuggestions finds no connection name, so it returns
        // nothing.
        if (cp == null && op instanceof ConnectionProvider) {
            cp = (ConnectionProvider) op;
        }
        this.refreshingOperator = (Operator) cp;
        this.tableParameterKey = tableParameterKey;
        this.queryMetaData = null;
        initResourceAction();
    }

    /**
     * Port-based form: columns come from upstream QueryMetaData, so no table parameter or provider
     * is kept.
     */
    public DatabaseTableColumnSuggestionProvider(Operator op, InputPort queryMetaData) {
        this.op = op;
        this.refreshingOperator = op;
        this.queryMetaData = queryMetaData;
        this.cp = null;
        this.tableParameterKey = null;
        initResourceAction();
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        List<String> suggestions = new LinkedList<>();
        String tableName = null;
        String configurableName = null;

        // An unset table parameter means there is no table to ask for, so the empty list returns
        // at once.
        if (tableParameterKey != null) {
            try {
                tableName = op.getParameterAsString(tableParameterKey);
            } catch (UndefinedParameterError e) {
                // $JL-EXC$ parameters
                return suggestions;
            }
        }

        if (queryMetaData != null) {
            try {
                QueryMetaData metaData = queryMetaData.getMetaData(QueryMetaData.class);
                // No metadata at the port yet gives an empty list.
                if (metaData == null) {
                    return suggestions;
                }
                Collection<AttributeMetaData> attributes = metaData.getAttributes();
                for (AttributeMetaData attributeMetaData : attributes) {
                    suggestions.add(attributeMetaData.getName());
                }
                // Only a non-empty attribute list returns here; otherwise control falls through,
                // and in the port form tableName and cp are both null, so the check below returns
                // the empty list.
                if(!suggestions.isEmpty())
                    return suggestions;
            } catch (IncompatibleMDClassException e) {
                // $JL-EXC$ this Input port does not contain a metaData object
                op.addError(new MetaDataUnderspecifiedError(queryMetaData));
                // Metadata of another class at the port is reported on the operator as
                // underspecified before returning empty.
                return suggestions;
            }
        }

        if (cp != null) {
            try {
                configurableName = cp.getConfigurableName();
            } catch (OperatorException e) {
                // $JL-EXC$ cannot determine the connection
                return suggestions;
            }
        }

        // Example: a table parameter set to "" gives an empty tableName, so no lookup is made.
        if (configurableName == null || tableName == null || tableName.isEmpty()) {
            return suggestions;
        }

        try {
            // A null cache result is treated as a table with no columns; an OperatorException
            // likewise leaves the list empty.
            QueryMetaData cachedMetaData = MetaDataManager.getInstance().getAttributes(configurableName, tableName, refreshingOperator, op.getProcess().getRepositoryAccessor());
            Collection<AttributeMetaData> attributes = null;
            if (cachedMetaData == null) {
                attributes = new ArrayList<>();
            } else {
                attributes = cachedMetaData.getAttributes();
            }
            for (AttributeMetaData attribute : attributes) {
                suggestions.add(attribute.getName());
            }
        } catch (OperatorException e) {
            // $JL-EXC$
        }

        return suggestions;
    }

    @Override
    public ResourceAction getAction() {
        return updateAction;
    }

    private void initResourceAction() {
        // Resolves names like getSuggestions, except that in the port form the table and
        // connection names come from QueryMetaData itself rather than its attributes, then
        // refreshes the cached columns.
        updateAction = new ResourceAction(true, "database_extension.synchronize_with_database") {

            private static final long serialVersionUID = -1826815807668103200L;

            @Override
            public void actionPerformed(ActionEvent e) {
                String tableName = null;
                String configurableName = null;
        
                if (tableParameterKey != null) {
                    try {
                        tableName = op.getParameterAsString(tableParameterKey);
                    } catch (UndefinedParameterError ex) {
                        // $JL-EXC$ parameters
                        return;
                    }
                }

                if (queryMetaData != null) {
                    try {
                        QueryMetaData metaData = queryMetaData.getMetaData(QueryMetaData.class);
                        if (metaData == null) {
                            return;
                        }
                        tableName = metaData.getTableName();
                        configurableName = metaData.getConfigurableName();
                    } catch (IncompatibleMDClassException ex) {
                        op.addError(new MetaDataUnderspecifiedError(queryMetaData));
                        return;
                    }
                }

                // In the table-parameter form the provider's name is used; in the port form cp is
                // null, so the names from the metadata stand.
                if (cp != null) {
                    try {
                        configurableName = cp.getConfigurableName();
                    } catch (OperatorException ex) {
                        // $JL-EXC$ cannot determine the connection
                        return;
                    }
                }

                if (configurableName == null || tableName == null || tableName.isEmpty()) {
                    return;
                }

                try {
                    // Failures are ignored and the action simply ends.
                    MetaDataManager.getInstance().updateTableColumns(configurableName, tableName, op.getProcess().getRepositoryAccessor(), refreshingOperator);
                } catch (OperatorException ex) {
                    // $JL-EXC$ ignore cannot update MetaData
                }
            }
        };
    }

}
