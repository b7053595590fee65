/*
 * Base for condition operators that must sit inside a conditional chain: doWork searches up the
 * parent operators for an AbstractConditionalOperatorChain, throws a UserError if none is found,
 * and otherwise runs the subclass hook.
 */
package com.elnoza.operator.database.query.conditions;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.database.query.AbstractConditionalOperatorChain;
import com.solrevex.extension.PluginInitDatabaseExtension;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

public abstract class AbstractConditionOperator extends LicensedOperator {

    /**
     * Holds the result of the most recent ancestor search; each getNest call overwrites it.
     */
    Operator nest = null;

    public AbstractConditionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        if (getNest() == null) {
            throw new UserError(this, "database_extension.needs_enclosing_operator", getName());
        }
        doWorkAbstractConditionOperator();
    }

    /**
     * Subclasses put their logic here; it runs only once an enclosing chain exists.
     */
    public abstract void doWorkAbstractConditionOperator() throws OperatorException;

    private Operator getNest() {
        nest = getParent();
        // Stops at the nearest matching ancestor; reaching the root leaves null.
        while (nest != null && !(nest instanceof AbstractConditionalOperatorChain)) {
            nest = nest.getParent();
        }
        return nest;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitDatabaseExtension.PRODUCT_INFORMATION;
    }
}
