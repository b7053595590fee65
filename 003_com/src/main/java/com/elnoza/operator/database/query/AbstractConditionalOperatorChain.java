/*
 * Base for licensed operator chains that may run only below a DefineDatabaseQueryOperator. doWork
 * looks up the nearest such ancestor, fails with a user error if there is none and otherwise hands
 * over to doWorkCondition. Product information ties these operators to the database extension.
 */
package com.elnoza.operator.database.query;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.operator.database.DefineDatabaseQueryOperator;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.UserError;

/**
 * Base for query-building chains whose subprocess builds a condition. They must sit inside a
 * {@link DefineDatabaseQueryOperator}; this is checked before the subclass does its work.
 */
public abstract class AbstractConditionalOperatorChain extends LicensedOperatorChain {

	public AbstractConditionalOperatorChain(OperatorDescription description, String subprocessName) {
		super(description, subprocessName);
	}

	@Override
	public void doWork(boolean isLicensed) throws OperatorException {
		if (getNest() == null) {
			throw new UserError(this, "database_extension.data_base_operator.no_nest");
		}
		doWorkCondition();
	}

	public abstract void doWorkCondition() throws OperatorException;

	/** @return the nearest enclosing {@link DefineDatabaseQueryOperator}, or null */
	public Operator getNest() {
		// The walk stops at the process root, so an operator outside any query definition gets
		// null; e.g. for Root > Define query > Subprocess > this, the Define query operator is
		// returned.
		for (Operator nest = getParent(); nest != null && !(nest instanceof ProcessRootOperator); nest = nest.getParent()) {
			if (nest instanceof DefineDatabaseQueryOperator) {
				return nest;
			}
		}
		return null;
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
	}
}
