package com.elnoza.operator;

import com.elnoza.gui.wizards.LicenseKeyActivationDialogCreator;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;

import java.util.HashMap;
import java.util.List;

/**
 * An operator chain that checks for a valid license and passes the result of that check on to its
 * work. While the license is not valid, a parameter for activating a license key is offered.
 *
 */
public abstract class LicensedOperatorChain extends OperatorChain {

    /**
     * Creates the operator chain with the given subprocesses.
     */
    public LicensedOperatorChain(OperatorDescription description, String... subprocessNames) {
        // Each name creates one subprocess, in the given order. Subclasses address subprocesses by
        // that index.
        super(description, subprocessNames);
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
        // This method is final so that no subclass can run without the license check. The result
        // is only passed on, and each subclass decides what an unlicensed run may do.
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
        // The activation entry is offered only while the license is invalid or not maintained. It
        // is checked whenever the parameter list is built, so it drops out once a key has been
        // activated.
        if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
            // The chain's product information goes to the dialog so the key is activated for the
            // right product.
            types.add(new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<>(), null, new Object[] { getProductInformation() }));
        }
        return types;
    }

    /**
     * @return the product information that identifies the license that is required to run this
     *         chain unrestricted
     */
    public abstract ProductInformation getProductInformation();

}
