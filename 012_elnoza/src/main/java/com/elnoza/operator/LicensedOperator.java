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
 * Base class for operators that are part of a license subscription. The license state of the
 * product is passed to {@link #doWork(boolean)}, and when no valid license is present the
 * parameters offer a dialog for activating a license key.
 * 
 */
public abstract class LicensedOperator extends Operator {

    public LicensedOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * Final so that subclasses cannot skip the license check. The state is read again on every
     * run, so a license activated between runs takes effect on the next run.
     */
    @Override
    public final void doWork() throws OperatorException {
        doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
    }

    /**
     * provide conditional doWork including licensing information
     * 
     * @param isLicensed
     *            is true when there is a current license
     * @throws OperatorException
     */
    public abstract void doWork(boolean isLicensed) throws OperatorException;

    /**
     * When the Operator is not covered by a license we add a pop-up to this processes parameters
     * that will provide information about proper licensing
     * 
     * @see com.solrevex.operator.Operator#getParameterTypes()
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Evaluated each time the parameter types are built, so the activation entry is shown only
        // while the license is invalid or no longer maintained.
        if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
            types.add(new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<>(), null, new Object[] { getProductInformation() }));
        }
        return types;
    }

    /**
     * Called on every run and every parameter build. Its product name is dereferenced directly, so
     * it must not return null.
     */
    public abstract ProductInformation getProductInformation();
}
