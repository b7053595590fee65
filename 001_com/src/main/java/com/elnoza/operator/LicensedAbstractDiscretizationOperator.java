/*
 * Adds a license check to a discretization operator. Building the preprocessing model asks
 * LicenseManager whether the product from getProductInformation is valid and maintained, and
 * passes the answer to the subclass's two-argument method. While that check fails, the parameter
 * list gains a license key activation entry.
 */
package com.elnoza.operator;

import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.elnoza.license.gui.wizards.LicenseKeyActivationDialogCreator;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.preprocessing.discretization.AbstractDiscretizationOperator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;

import java.util.HashMap;
import java.util.List;

/**
 * A discretization operator using the operator license to determine the performed operations.
 */
public abstract class LicensedAbstractDiscretizationOperator extends AbstractDiscretizationOperator {

	public LicensedAbstractDiscretizationOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public final PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException {
		// Final, so every subclass receives a license state that is looked up fresh on each call
		// rather than deciding for itself.
		return createPreprocessingModel(exampleSet, LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName()));
	}

	public abstract PreprocessingModel createPreprocessingModel(ExampleSet exampleSet, boolean isLicenseValid) throws OperatorException;

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The check runs again on each call, so the activation entry disappears from the list once
		// a valid key is in place.
		if (!LicenseManager.isLicenseValidAndMaintained(getProductInformation().getProductName())) {
			types.add(
					new ParameterTypeConfiguration(LicenseKeyActivationDialogCreator.class, new HashMap<>(), null, new Object[] { getProductInformation() }));
		}

		return types;
	}

	public abstract ProductInformation getProductInformation();
}
