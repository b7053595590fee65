/*
 * Runs its single subprocess inside one database transaction. The chain opens a connection on the
 * configured database connection, hands it to nested operators through getConnection, and commits
 * once the subprocess and the output pass-through succeed. It rolls back when an OperatorException
 * or an SQLException escapes. The connection lives in one field shared by doWork, initConnection
 * and getConnection; the finally block of doWork closes and clears it on every path, so a later
 * getConnection call opens a fresh one. Ports are mirrored one to one between the chain and the
 * subprocess, for both data and metadata.
 */
package com.elnoza.operator.database.transactional;

import com.elnoza.database.DatabaseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.tools.config.ParameterTypeConfigurable;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class StartTransactionOperatorChain extends LicensedOperatorChain implements ConnectionProvider {

    /**
     * Parallel to TRANSACTION_ISOLATION_LEVEL_VALUES: the category parameter stores an index into
     * this array, and the same index picks the JDBC constant, e.g. index 1 "read committed" maps
     * to Connection.TRANSACTION_READ_COMMITTED, so both arrays must keep the same order and
     * length.
     */
    public static final String[] TRANSACTION_ISOLATION_LEVELS = new String[] { "read uncommitted", "read committed", "repeatable read", "serializable" };
    public static final int[] TRANSACTION_ISOLATION_LEVEL_VALUES = new int[] { Connection.TRANSACTION_READ_UNCOMMITTED,
            Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ, Connection.TRANSACTION_SERIALIZABLE };

    public static final String PARAMETER_CONFIGURABLE = "database_connection";
    public static final String PARAMETER_TRANSACTION_ISOLATION = "transaction_isolation_level";

    /**
     * These initializers run after the super constructor has created subprocess 0 and before the
     * constructor body starts them; each chain input is mirrored to an inner source and each inner
     * sink to a chain output.
     */
    protected final OneToOneExtender outputExtender = new OneToOneExtender("out", getSubprocess(0).getInnerSinks(), getOutputPorts());
    protected final OneToOneExtender inputExtender = new OneToOneExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());

    /**
     * Handed to nested operators by getConnection; set by initConnection and nulled at the end of
     * doWork. Transient, so it is not serialized with the operator.
     */
    private transient Connection connection;

    /**
     * Instantiates a new {@link StartTransactionOperatorChain}.
     * 
     * @param description
     *            the operator description
     */
    public StartTransactionOperatorChain(OperatorDescription description) {
        super(description, "Process Transaction");

        inputExtender.start();

        outputExtender.start();
        // Metadata rules run in this order: inputs pass into the subprocess, the subprocess
        // transforms them, then its sinks pass out, matching the data flow in doWork.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outputExtender.makePassThroughRule());
    }

    @Override
    @SuppressWarnings("resource")
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "database_extension.license_exceeded_functionality");
        }

        // Opened before any data moves, so nested operators that call getConnection during
        // execution reuse this connection instead of opening their own.
        initConnection();

        try {

            inputExtender.passDataThrough();

            getSubprocess(0).execute();

            outputExtender.passDataThrough();

            // Commit comes only after the output pass-through, so a failure anywhere before it
            // leaves nothing committed.
            connection.commit();
        } catch (OperatorException e) {
            // A failing rollback is swallowed so the original OperatorException reaches the caller
            // unchanged.
            try {
                connection.rollback();
            } catch (SQLException e1) {
                // $JL-EXC$ ignore
            }
            throw e;
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                // $JL-EXC$ ignore
            }
            // An SQLException, for example from commit, is rolled back first and then wrapped as
            // an OperatorException.
            throw new OperatorException("database_extension.sql_caused_error", e, new Object());
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException e) {
                // $JL-EXC$ ignore
            }
            // Cleared so a later getConnection reopens rather than returning the closed
            // connection.
            connection = null;
        }
    }

    /**
     * Closes any connection left from an earlier lazy open, then opens a new one named by the
     * database_connection parameter. It turns off auto-commit, discards pending work with rollback
     * and applies the chosen isolation level. On an SQLException the new connection is closed and
     * the error is wrapped.
     */
    private void initConnection() throws OperatorException {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            // $JL-EXC$ ignore
        }
        connection = DatabaseManager.getConnection(this, getParameterAsString(PARAMETER_CONFIGURABLE));

        try {
            connection.setAutoCommit(false);
            // this will reset any parallel transaction data that can confuse my transaction logic
            connection.rollback();
            // The category value is an index, e.g. the default 3 selects TRANSACTION_SERIALIZABLE.
            connection.setTransactionIsolation(TRANSACTION_ISOLATION_LEVEL_VALUES[getParameterAsInt(PARAMETER_TRANSACTION_ISOLATION)]);
        } catch (SQLException e) {
            try {
                if (connection != null) {
                    connection.close();
                }

            } catch (SQLException e1) {
                // $JL-EXC$ ignore
            }
            throw new OperatorException("database_extension.sql_caused_error", e, new Object());
        }

    }

    @SuppressWarnings("resource")
    @Override
    public Connection getConnection() throws OperatorException {
        // Opens lazily when called while no connection is held; during doWork the connection
        // opened at its start is returned.
        if (connection == null) {
            initConnection();
        }
        return connection;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type;
        // Marked non-optional; its value is also what getConfigurableName reports to nested
        // operators.
        types.add(type = new ParameterTypeConfigurable(PARAMETER_CONFIGURABLE, "Select a connetion to write into.", "sql_connection"));
        type.setOptional(false);
        // Default index 3 is "serializable".
        types.add(new ParameterTypeCategory(PARAMETER_TRANSACTION_ISOLATION,
                "The transaction isolation level of this transaction. Higher level are safer in multi-client scenarios but will reduce performance.",
                TRANSACTION_ISOLATION_LEVELS, 3));

        // Every parameter, including those from the super class, is shown as non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
    }

    @Override
    public String getConfigurableName() throws OperatorException {
        return getParameterAsString(PARAMETER_CONFIGURABLE);
    }

    @Override
    public boolean worksStandalone() {
        // True passes the standalone check in ConnectionProvider.getConnection when this chain
        // asks for a connection without an enclosing transaction.
        return true;
    }

}
