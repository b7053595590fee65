/*
 * Gives an operator chain the same license handling as the single-operator base. doWork passes the
 * LicenseManager result for getProductInformation's product to doWork(boolean). getParameterTypes
 * adds a described license key activation entry while the check fails. getParameters and
 * setParameters run under one private lock, so the two never overlap.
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

/**
 * The licensed operatorchain will only perform it's actual operations if the license is valid and
 * it presents the corresponding GUI elements.
 */
public abstract class LicensedOperatorChain extends OperatorChain {

	private Object parameterLock = new Object();

	/**
	 * The subprocess names go to OperatorChain unchanged; this class adds no subprocesses of its
	 * own.
	 */
	public LicensedOperatorChain(final OperatorDescription description, String... subProcessName) {
		super(description, subProcessName);
	}

	@Override
	public final void doWork() throws OperatorException {
		doWork(LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
	}

	public abstract void doWork(boolean valid) throws OperatorException;

	@Override
	public Parameters getParameters() {
		synchronized (parameterLock) {
			return super.getParameters();
		}
	}

	@Override
	public void setParameters(final Parameters parameters) {
		synchronized (parameterLock) {
			super.setParameters(parameters);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Evaluated on each call, so the entry appears only while the product lacks a valid,
		// maintained license and disappears once a key is activated.
		if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
			ParameterTypeConfiguration type = new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<>(),
					null, new Object[] { getProductInformation() });
			type.setDescription("Enter your license key here to get access on the full functionality.");
			types.add(type);
		}

		return types;
	}

	public abstract ProductInformation getProductInformation();
}
