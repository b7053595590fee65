/*
 * Base for operator chains that run their database work on a JDBC connection obtained through the
 * static ConnectionProvider.getConnection helper. doWork(boolean) checks the license and fetches
 * the connection together with a flag telling whether it is handled externally. It then hands both
 * to the subclass's doWork(Connection, boolean). When the flag is false, this class rolls the
 * connection back on SQLException and closes it afterwards. The connection name comes from the
 * nearest ConnectionProvider ancestor, and getNest locates the outermost enclosing
 * StartTransactionOperatorChain.
 */
package com.elnoza.operator.database;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.operator.database.transactional.StartTransactionOperatorChain;
import com.elnoza.parameters.conditions.ChildOperatorParameterCondition;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.config.ParameterTypeConfigurable;
import com.solrevex.tools.container.Pair;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * An abstract variant on {@link OperatorChain}, that hands a {@link Connection} to its
 * subclasses.
 * <p>
 * This operator creates it's own transaction if it is used in process-scope without
 * {@link StartTransactionOperatorChain}.
 */
public abstract class AbstractTransactionalOperatorChain extends LicensedOperatorChain implements ConnectionProvider {

    public static final String PARAMETER_CONFIGURABLE = "database_connection";
    /**
     * Used both for the parameter's dependency condition and by getNest; getNest tests it with
     * isAssignableFrom, so subclasses of it count as nests too.
     */
    public static final Class<? extends OperatorChain> acceptedNestingClass = StartTransactionOperatorChain.class;


    public AbstractTransactionalOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (!isLicensed) {
            throw new UserError(this, "database_extension.license_exceeded_functionality");
        }
        Pair<Connection, Boolean> connectionInfo;
        try {
            // getConfigurableName is used instead of the raw parameter, so an enclosing provider's
            // connection name takes precedence.
            connectionInfo = ConnectionProvider.getConnection(this, this.getConfigurableName());
        } catch (UserError ue) {
            // Attributes the error to this operator so it is reported here.
            ue.setOperator(this);
            throw ue;
        }
        boolean isHandledCommitExternally = connectionInfo.getSecond();
        Connection connection = connectionInfo.getFirst();
        // Externally handled connection: on this path nothing is rolled back or closed.
        if (isHandledCommitExternally) {
            try {
                doWork(connection, isHandledCommitExternally);
            } catch (SQLException e) {
                throw new OperatorException("database_extension.sql_caused_error", e, e.getMessage());
            }
        } else {
            // Connection not handled externally: this method issues no commit; on SQLException it
            // rolls back, and it closes the connection on every path, including an
            // OperatorException.
            try {

                doWork(connection, isHandledCommitExternally);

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
    }


    public abstract void doWork(Connection connection, boolean isHandledCommitExternally) throws OperatorException, SQLException;

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // worksStandalone returns true unless overridden, so the connection parameter is normally
        // added.
        if (this.worksStandalone()) {

            ParameterType type = null;
            types.add(type = new ParameterTypeConfigurable(PARAMETER_CONFIGURABLE, "Select a connetion to write into.", "sql_connection"));
            type.registerDependencyCondition(new ChildOperatorParameterCondition(this, acceptedNestingClass, false, true));

        }
        return types;
    }

    @Override
    public Connection getConnection() throws OperatorException {
        return ConnectionProvider.getConnection(this, getConfigurableName()).getFirst();
    }

    @Override
    public String getConfigurableName() throws OperatorException {
        OperatorChain parent = this.getParent();
        // The nearest ancestor implementing ConnectionProvider supplies the name; if there is
        // none, this operator's own parameter is used.
        while (parent != null) {
            if (parent instanceof ConnectionProvider) {
                return ((ConnectionProvider) parent).getConfigurableName();
            } else {
                parent = parent.getParent();
            }
        }
        return getParameterAsString(PARAMETER_CONFIGURABLE);
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
    }

    @Override
    public boolean worksStandalone() {
        return true;
    }

    /**
     * Returns the outermost enclosing operator of the accepted nesting class below the process
     * root, or this operator if there is none.
     */
    public Operator getNest() {
        OperatorChain parent = this.getParent();
        OperatorChain target = null;
        // The walk stops below the process root and overwrites target on each match, so with root
        // > A(nest) > B(nest) > this, A is returned.
        while (parent != null && !(parent instanceof ProcessRootOperator)) {
            if (acceptedNestingClass.isAssignableFrom(parent.getClass())) {
                target = parent;
            }
            parent = parent.getParent();
        }
        if (target != null) {
            return target;
        } else {
            return this;
        }

    }
}
