package com.elnoza.operator.database.transactional;

import com.elnoza.operator.database.AbstractTransactionalOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This operator calls {@link Connection#commit()} to finalize the selected changes. Any following
 * operation inside this {@link ConnectionProvider} will be executed in a new transaction.
 */
public class CommitTransactionOperator extends AbstractTransactionalOperator {

    /**
     * The constructor for a {@link CommitTransactionOperator}.
     * 
     * @param description
     *            the description
     */
    public CommitTransactionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork(Connection connection) throws OperatorException, SQLException {
        // Commits what has run on this connection so far, so a later rollback in the same
        // transaction can no longer undo it.
        connection.commit();

    }

    @Override
    public boolean worksStandalone() {
        // ConnectionProvider.getConnection rejects this operator with a user error unless an
        // enclosing provider that works standalone is found.
        return false;
    }
}
