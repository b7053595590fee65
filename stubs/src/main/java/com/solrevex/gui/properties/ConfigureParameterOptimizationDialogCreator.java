/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.gui.wizards.AbstractConfigurationWizardCreator;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.parameter.ParameterType;

/**
 * Opens the host's dialog choosing the parameters an optimization tries. The stand-in has no such
 * dialog: the parameters are set in the process.
 */
public class ConfigureParameterOptimizationDialogCreator extends AbstractConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;

	@Override
	public String getI18NKey() {
		return "parameter_optimization";
	}

	@Override
	public void createConfigurationWizard(ParameterType type, ConfigurationListener listener) {}
}
