package com.elnoza.operator;

import com.elnoza.gui.wizards.LicenseKeyActivationDialogCreator;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;

import java.util.HashMap;
import java.util.List;

/**
 * An operator that checks for a valid license and passes the result of that check on to its work.
 * While the license is not valid, a parameter for activating a license key is offered.
 *
 */
public abstract class LicensedOperator extends Operator {

    public LicensedOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Checks whether this extension has a valid and maintained license and runs the operator with
     * the result of that check.
     * 
     * @throws OperatorException
     *             if the work fails
     */
    @Override
    public final void doWork() throws OperatorException {
        // The license is looked up again on every run, so a key activated after the operator was
        // created takes effect at the next execution.
        doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
    }

    /**
     * Runs the operator with the relevant license information.
     * 
     * @param isValidLicense
     *            determines whether this operator got a valid license and can do the full work
     * @throws OperatorException
     *             if the work fails
     */
    public abstract void doWork(boolean isValidLicense) throws OperatorException;

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The activation parameter is added only while the product's license is not valid and
        // maintained, and this is decided each time the parameter list is built.
        if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
            // The product information is passed to the dialog creator so that the key is activated
            // for the product this operator requires.
            types.add(new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<>(), null, new Object[] { getProductInformation() }));
        }
        return types;
    }

    /**
     * @return the product information that identifies the license that is required to run this
     *         operator unrestricted
     */
    public abstract ProductInformation getProductInformation();
}
