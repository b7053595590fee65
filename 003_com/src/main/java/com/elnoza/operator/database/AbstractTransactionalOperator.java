/*
 * Runs a subclass's database work on a JDBC connection and passes its port data through unchanged.
 * doWork(boolean) first asks the private getConnection for a connection. That method joins the
 * connection of an enclosing StartTransactionOperatorChain, or else reserves one from
 * ConnectionPoolManager with auto-commit off. On a reserved connection this class commits after
 * the subclass's doWork(Connection), rolls back on SQL errors and closes it; on a joined one it
 * does none of these. SQL failures become a UserError or an OperatorException, and the through
 * extender forwards inputs to outputs once the work has succeeded.
 */
package com.elnoza.operator.database;

import com.elnoza.database.ConnectionPoolManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.operator.database.transactional.StartTransactionOperatorChain;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.container.Pair;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.List;

/**
 * An abstract variant on {@link LicensedOperator}, that hands a {@link Connection} to its
 * subclasses.
 * <p>
 * The connection is taken from an enclosing {@link StartTransactionOperatorChain} if there is one;
 * otherwise the operator commits its own transaction.
 */
public abstract class AbstractTransactionalOperator extends LicensedOperator implements ConnectionProvider {

    public static final String PARAMETER_CONFIGURABLE = "database_connection";
    /**
     * Pairs input ports with output ports under the name "through"; it is set up in the
     * constructor and used both for metadata, through its pass-through rule, and for data at the
     * end of doWork.
     */
    private OneToOneExtender through;

    public AbstractTransactionalOperator(OperatorDescription description) {
        super(description);
        // initPorts runs before the through extender is built, so ports a subclass creates there
        // exist first; because it is called from this constructor, a subclass override runs before
        // that subclass's own field initializers.
        initPorts();
        through = new OneToOneExtender("through", getInputPorts(), getOutputPorts());
        through.start();
        getTransformer().addRule(through.makePassThroughRule());
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "database_extension.license_exceeded_functionality");
        }
        // The parameter value only matters when a connection has to be reserved; a joined
        // transaction supplies its own connection.
        Pair<Connection, Boolean> connectionInfo = getConnection(getParameterAsString(PARAMETER_CONFIGURABLE));
        boolean isHandledCommitExternally = connectionInfo.getSecond();
        Connection connection = connectionInfo.getFirst();
        if (isHandledCommitExternally) {
            try {
                doWork(connection);
            } catch (SQLSyntaxErrorException e) {
                throw new UserError(this, "database_extension.invalid_sql", e);
            } catch (SQLException e) {
                throw new OperatorException("database_extension.sql_caused_error", e, e.getMessage());
            }
        } else {
            try {
                doWork(connection);
                // Auto-commit is off on a reserved connection, so everything the subclass executed
                // takes effect only through this commit.
                connection.commit();
            } catch (SQLSyntaxErrorException e) {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                }
                throw new UserError(this, "database_extension.invalid_sql", e);
            } catch (SQLException e) {
                try {
                    connection.rollback();
                } catch (SQLException e1) {
                }
                throw new OperatorException("database_extension.sql_caused_error", e, e.getMessage());
            } finally {
                try {
                    connection.close();
                } catch (SQLException e) {
                }
            }
        }
        // Reached only when no exception was thrown, so outputs are delivered only after
        // successful work and, for a reserved connection, a successful commit.
        through.passDataThrough();
    }

    @Override
    public Connection getConnection() throws OperatorException {
        // Unlike the private overload, this resolves the name through getConfigurableName, so an
        // enclosing provider's name takes precedence over this operator's parameter.
        return ConnectionProvider.getConnection(this, this.getConfigurableName()).getFirst();
    }

    private Pair<Connection, Boolean> getConnection(String configurableName) throws OperatorException {
        try {
            OperatorChain parent = this.getParent();
            // Only a StartTransactionOperatorChain ancestor is joined here; other
            // ConnectionProvider ancestors are skipped, although getConfigurableName does consult
            // them.
            while (parent != null) {
                // An enclosing transaction's connection is joined; it commits and closes it.
                if (parent instanceof StartTransactionOperatorChain) {
                    ConnectionProvider connectionProvider = (ConnectionProvider) parent;
                    return new Pair<Connection, Boolean>(connectionProvider.getConnection(), true);
                } else {
                    parent = parent.getParent();
                }
            }
            if (this.worksStandalone()) {
                RepositoryAccessor accessor = this.getProcess().getRepositoryAccessor();
                Connection connection = ConnectionPoolManager.reserveConnection(configurableName, accessor);
                // With auto-commit off, all statements of one doWork form a single transaction
                // that doWork(boolean) commits or rolls back.
                connection.setAutoCommit(false);
                return new Pair<Connection, Boolean>(connection, false);
            } else {
                // Reached only if a subclass overrides worksStandalone to return false and no
                // enclosing transaction exists.
                throw new UserError(this, "database_extension.needs_enclosing_operator", this.getName());
            }
        } catch (SQLException e) {
            throw new OperatorException("database_extension.sql_caused_error", e, new Object());
        } catch (UserError ue) {
            // Errors raised while reserving the connection are attributed to this operator before
            // they propagate.
            ue.setOperator(this);
            throw ue;
        }
    }

    public abstract void doWork(Connection connection) throws OperatorException, SQLException;

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // worksStandalone is true unless a subclass overrides it, so the connection parameter is
        // normally offered; its display is tied to a ChildOperatorParameterCondition on
        // StartTransactionOperatorChain.
        if (this.worksStandalone()) {

            ParameterType type = null;
            types.add(type = new ParameterTypeConfigurable(PARAMETER_CONFIGURABLE, "Select a connetion to write into.", "sql_connection"));
            type.registerDependencyCondition(new ChildOperatorParameterCondition(this, StartTransactionOperatorChain.class, false, true));

        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
    }

    @Override
    public boolean worksStandalone() {
        return true;
    }

    @Override
    public String getConfigurableName() throws OperatorException {
        OperatorChain parent = this.getParent();
        // Returns the name of the nearest ancestor implementing ConnectionProvider, of any type,
        // and falls back to this operator's own parameter when no ancestor provides one.
        while (parent != null) {
            if (parent instanceof ConnectionProvider) {
                return ((ConnectionProvider) parent).getConfigurableName();
            } else {
                parent = parent.getParent();
            }
        }
        return getParameterAsString(PARAMETER_CONFIGURABLE);
    }

    /**
     * Hook for subclasses to create extra ports; the default adds none.
     */
    public void initPorts() {}

}
