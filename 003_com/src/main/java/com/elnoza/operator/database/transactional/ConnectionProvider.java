package com.elnoza.operator.database.transactional;

import com.elnoza.database.ConnectionPoolManager;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.container.Pair;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This interface is provided to offer connections for database operator. Usually this is done by
 * using {@link ConnectionPoolManager#reserveConnection(String, com.solrevex.repository.RepositoryAccessor)}.
 * Any database operator using this method should implement the {@link ConnectionProvider}
 * interface. The needed information can be provided by the calling operator itself or by an
 * enclosing {@link StartTransactionOperatorChain}.
 */
public interface ConnectionProvider {

    /**
     * This is a convenience method to enable operators to use features of an existing transaction
     * of various. This method will delegate, if the actual controlling instance is a different one
     * to that concrete implementation. Furthermore, it will throw a user error, if the controlling
     * provider does not work stand-alone.
     * 
     * @param operatorProvider
     *            the {@link ConnectionProvider} to decide whether a nesting implementation exists
     *            first
     * @param configurableName
     *            the name of the connection configurable to reserve a connection from
     * @return a pair of user controlled {@link Connection} and a boolean flag telling whether the
     *         enclosing transaction commits and closes the connection (true), so the caller must not
     *         close it
     * @throws OperatorException
     *             thrown, if the concrete implementation throws this exception (various reasons) or
     *             a more specific exception thrown by the {@link ConnectionPoolManager}
     */
    public static Pair<Connection, Boolean> getConnection(ConnectionProvider operatorProvider, String configurableName) throws OperatorException {
        // Every provider passed in must also be an Operator, or this cast throws a
        // ClassCastException.
        Operator op = (Operator) operatorProvider;
        // An enclosing provider takes precedence; the operator itself is used only when nothing
        // encloses it.
        ConnectionProvider connectionProvider = getNestingConnectionProvider(op);
        // Inside a transaction, its connection is used and committed by the transaction.
        if (connectionProvider instanceof StartTransactionOperatorChain) {
            return new Pair<>(connectionProvider.getConnection(), true);
        }
        ConnectionProvider resultingConnectionProvider = operatorProvider;
        if (connectionProvider != null) {
            resultingConnectionProvider = connectionProvider;
        }
        try {
            // The check applies to the chosen provider, so a non-standalone operator passes when
            // an enclosing provider works standalone.
            if (!resultingConnectionProvider.worksStandalone()) {
                throw new UserError(op, "database_extension.needs_enclosing_operator", op.getName());
            }
            // do not use the #getConnection method here, as it might return the nesting
            // connection provider and connect to the connection below results in an
            // endless-recursion
            RepositoryAccessor accessor = op.getProcess().getRepositoryAccessor();
            // Outside a transaction the chosen provider only decides the standalone check; the
            // connection itself comes from the pool under configurableName.
            Connection connection = ConnectionPoolManager.reserveConnection(configurableName, accessor);
            // Auto-commit is switched off so that the caller decides when to commit or roll back.
            connection.setAutoCommit(false);
            // The caller owns this connection: it commits and closes it.
            return new Pair<>(connection, false);
        } catch (SQLException e) {
            throw new OperatorException("database_extension.sql_caused_error", e, new Object());
        }
    }

    /**
     * Determines whether any enclosing object is a {@link ConnectionProvider} and returns it. Can
     * return {@code null}.
     * 
     * @param operator
     *            the operator to determine the nesting object
     * @return the connection involver or {@code null} if not present
     */
    public static ConnectionProvider getNestingConnectionProvider(Operator operator) {
        // The operator itself is never returned, only one of its ancestors. Recursion depth equals
        // the nesting depth.
        OperatorChain parent = operator.getParent();
        // The first StartTransactionOperatorChain found on the way up wins, even over a nearer
        // provider of another kind.
        if (parent instanceof StartTransactionOperatorChain) {
            return (StartTransactionOperatorChain) parent;
        } else if (parent != null) {
            // go up until a root operator is reached
            ConnectionProvider nestedProvider = getNestingConnectionProvider(parent);
            if (nestedProvider != null) {
                return nestedProvider;
            }
            if (parent instanceof ConnectionProvider) {
                return (ConnectionProvider) parent;
            }
        }
        return null;
    }

    /**
     * Resolves the name from the enclosing provider first, then the operator itself. Throws a user
     * error if neither is a provider.
     */
    public static String getConfigurableName(Operator op) throws OperatorException {
        ConnectionProvider provider = getNestingConnectionProvider(op);
        if (provider != null) {
            return provider.getConfigurableName();
        } else if (op instanceof ConnectionProvider) {
            return ((ConnectionProvider) op).getConfigurableName();
        }
        throw new UserError(op, "database_extension.needs_enclosing_operator", op.getName());
    }

    /**
     * Returns the connection for this operator either using an enclosing {@link Connection} or an
     * own connection.
     * 
     * NOTE: Connections need to be closed by the caller!
     * 
     * @return the resulting {@link Connection}
     * @throws OperatorException
     *             thrown, if the concrete implementation throws this exception (various reasons) or
     *             a more specific exception thrown by the {@link com.elnoza.database.DatabaseManager}
     */
    Connection getConnection() throws OperatorException;


    /**
     * Returns the name of the used connection. This might be from an enclosing provider or from the
     * provider itself. This method should be used to deliver information about the used connection
     * too (for instance about the structure of a database). NOTE: this method might return other
     * information than the connection object. This connection will only be used to deliver meta
     * data and will be closed immediately.
     * 
     * @return this connection name
     */
    String getConfigurableName() throws OperatorException;


    /**
     * Determines if this operator can work without an extending or nested {@link ConnectionProvider}.
     * 
     * @return Returns true if the operator works standalone
     */
    boolean worksStandalone();



}
