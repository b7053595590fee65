/*
 * Base for operator chains with named subprocesses whose behaviour depends on a license for the
 * product named by getProductInformation. doWork is final: each run checks the license and passes
 * the outcome to the subclass's doWork(boolean), which decides what to do without a license.
 * Parameter reads and writes are serialized on a private lock. While the license is not valid and
 * maintained, the parameter list gains an entry that opens the license key activation dialog.
 */
package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.gui.wizards.LicenseKeyActivationDialogCreator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.Parameters;

import java.util.HashMap;
import java.util.List;

public abstract class LicensedOperatorChain extends OperatorChain {

    /**
     * Guards getParameters and setParameters so the two never run at the same time on one chain.
     */
    private Object parameterLock = new Object();

    public LicensedOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
    }

    @Override
    public final void doWork() throws OperatorException {
        doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
    }

    public abstract void doWork(boolean licenseValid) throws OperatorException;

    @Override
    public Parameters getParameters() {
        synchronized (parameterLock) {
            return super.getParameters();
        }
    }

    @Override
    public void setParameters(Parameters parameters) {
        synchronized (parameterLock) {
            super.setParameters(parameters);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // The license is checked anew on every call rather than cached.
        if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
            ParameterTypeConfiguration type = new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap(), null,
                    new Object[] { this.getProductInformation() });
            type.setDescription("Enter your license key here to get access on the full functionality.");
            types.add(type);
        }

        return types;
    }

    public abstract ProductInformation getProductInformation();

}
