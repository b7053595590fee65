/*
 * Acts as a configuration wizard creator: when invoked for a parameter, it opens a
 * LicenseKeyActivationDialog bound to the product information given at construction, with the same
 * i18n key for the dialog's texts.
 */
package com.elnoza.license.gui.wizards;

import com.elnoza.gui.wizards.LicenseKeyActivationDialog;
import com.elnoza.license.ProductInformation;
import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.parameter.ParameterType;

/**
 * Opens the {@link LicenseKeyActivationDialog} for the product named by the activation parameter
 * that licensed operators show while unlicensed.
 */
public class LicenseKeyActivationDialogCreator extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed to every dialog this creator opens, so all of them activate the same product.
	 */
	private final ProductInformation productInformation;

	public LicenseKeyActivationDialogCreator(ProductInformation productInformation) {
		this.productInformation = productInformation;
	}

	@Override
	public String getI18NKey() {
		return "activate_license";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {
		new LicenseKeyActivationDialog(type, getI18NKey(), productInformation).setVisible(true);
	}
}
