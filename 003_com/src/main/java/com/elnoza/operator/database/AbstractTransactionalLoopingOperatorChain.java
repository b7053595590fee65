package com.elnoza.operator.database;

import com.elnoza.database.ConnectionPoolManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.operator.database.transactional.StartTransactionOperatorChain;
import com.elnoza.operator.loops.ParallelLoopingOperatorChain;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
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
import java.util.List;

/**
 * An abstract variant on {@link AbstractTransactionalOperatorChain}, that uses a
 * {@link ParallelLoopingOperatorChain} as parent.
 * <p>
 * This operator creates it's own transaction if it is used in process-scope without
 * {@link StartTransactionOperatorChain}.
 */
public abstract class AbstractTransactionalLoopingOperatorChain extends ParallelLoopingOperatorChain implements ConnectionProvider {

    public static final String PARAMETER_CONFIGURABLE = "database_connection";



    public AbstractTransactionalLoopingOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
    }

    @Override
    public void doWork(boolean isLicensed, boolean isParallalizable) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "database_extension.license_exceeded_functionality");
        }
        // The second value of the pair says who owns the transaction. True means an enclosing
        // ConnectionProvider handed out its connection. False means this operator reserved a fresh
        // pooled connection and must release it itself.
        Pair<Connection, Boolean> connectionInfo = getConnection(getParameterAsString(PARAMETER_CONFIGURABLE));
        boolean isHandledCommitExternally = connectionInfo.getSecond();
        Connection connection = connectionInfo.getFirst();
        // With an external owner, SQL errors are only wrapped here. A rollback or close at this
        // point would end the transaction shared by the enclosing chain.
        if (isHandledCommitExternally) {
            try {
                doWork(connection, isHandledCommitExternally, isParallalizable);
            } catch (SQLException e) {
                throw new OperatorException("database_extension.sql_caused_error", e, e.getMessage());
            }
        } else {
            try {

                // The subclass receives the ownership flag so it can decide whether to commit.
                // This method never commits on its own.
                doWork(connection, isHandledCommitExternally, isParallalizable);

            } catch (SQLException e) {
                try {
                    // A failing rollback is ignored so that the original SQL error is the one
                    // reported.
                    connection.rollback();
                } catch (SQLException e1) {
                }
                throw new OperatorException("database_extension.sql_caused_error", e, e.getMessage());
            } catch (OperatorException e) {
                try {
                    // A failing rollback is ignored so that the original operator error is the one
                    // reported.
                    connection.rollback();
                } catch (SQLException e1) {
                }
                throw e;
            } finally {
                try {
                    // Closing in finally returns the reserved connection to the pool after both
                    // success and failure. Skipping it leaks one pooled connection per run.
                    connection.close();
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * This method tries to determine the correct connection. It walks up the parents of this
     * operator until the process root is reached; if one of them is a {@link ConnectionProvider},
     * the connection of this {@link ConnectionProvider} will be provided. If there is none and the
     * operator works standalone, a new connection will be reserved and provided, otherwise a
     * {@link UserError} is thrown. <b>Use this method with care!</b> Incorrect implementation may
     * result in a number of connections that are never closed, that causes the connection-pool to
     * be non-functional from some point on.
     * 
     * @return the connection and whether its commit is handled externally
     * @throws OperatorException
     */
    private Pair<Connection, Boolean> getConnection(String configurableName) throws OperatorException {
        try {
            OperatorChain parent = this.getParent();
            // An enclosing transaction's connection is joined and committed by the transaction,
            // so this operator never closes it.
            while (parent != null) {
                if (parent instanceof StartTransactionOperatorChain) {
                    ConnectionProvider connectionProvider = (ConnectionProvider) parent;
                    return new Pair<>(connectionProvider.getConnection(), true);
                } else {
                    parent = parent.getParent();
                }
            }
            if (this.worksStandalone()) {
                RepositoryAccessor accessor = this.getProcess().getRepositoryAccessor();
                Connection connection = ConnectionPoolManager.reserveConnection(configurableName, accessor);
                // Auto-commit is switched off so every statement run by the subprocess joins one
                // transaction.
                connection.setAutoCommit(false);
                return new Pair<>(connection, false);
            } else {
                throw new UserError(this, "database_extension.needs_enclosing_operator", getName());
            }
        } catch (SQLException e) {
            throw new OperatorException("database_extension.sql_caused_error", e, new Object());
        }
    }

    public abstract void doWork(Connection connection, boolean isHandledCommitExternally, boolean parallelProcesses) throws OperatorException, SQLException;

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        if (this.worksStandalone()) {

            ParameterType type = null;
            types.add(type = new ParameterTypeConfigurable(PARAMETER_CONFIGURABLE, "Select a connetion to write into.", "sql_connection"));
            // Whether the connection parameter is shown depends on StartTransactionOperatorChain
            // nesting, because a nested operator uses the enclosing chain's connection instead.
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
    public Connection getConnection() throws OperatorException {
        // As a provider for inner operators, this goes through the shared static lookup rather
        // than the private one above, and drops the ownership flag.
        return ConnectionProvider.getConnection(this, getParameterAsString(PARAMETER_CONFIGURABLE)).getFirst();
    }

    @Override
    public String getConfigurableName() throws OperatorException {
        return getParameterAsString(PARAMETER_CONFIGURABLE);
    }

}
