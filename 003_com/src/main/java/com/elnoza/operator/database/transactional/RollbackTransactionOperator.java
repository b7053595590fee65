package com.elnoza.operator.database.transactional;

import com.elnoza.operator.database.AbstractTransactionalOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This operator calls {@link Connection#rollback()} to reset potential changes. Any following
 * operation inside this {@link AbstractTransactionalOperator} will be executed in a new
 * transaction. Any changes will be removed.
 */
public class RollbackTransactionOperator extends AbstractTransactionalOperator {

    /**
     * The constructor for a {@link RollbackTransactionOperator}.
     * 
     * @param description
     *            the description
     */
    public RollbackTransactionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork(Connection connection) throws OperatorException, SQLException {
        // Drops every uncommitted change made on this connection so far; the changes cannot be
        // recovered afterwards.
        connection.rollback();
    }

    @Override
    public boolean worksStandalone() {
        // ConnectionProvider.getConnection rejects this operator with a user error unless an
        // enclosing provider that works standalone is found.
        return false;
    }
}
