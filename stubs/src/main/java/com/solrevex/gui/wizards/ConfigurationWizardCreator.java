/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.wizards;

import com.solrevex.parameter.ParameterType;

import java.io.Serializable;
import java.util.Map;

/**
 * Opens a wizard (or runs an action) for a configuration parameter.
 */
public interface ConfigurationWizardCreator extends Serializable {

	String getI18NKey();

	void setParameters(Map<String, String> parameters);

	Map<String, String> getParameters();

	void createConfigurationWizard(ParameterType type, ConfigurationListener listener);
}
