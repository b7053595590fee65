/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.wizards;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of wizard creators: holds the parameters handed to it.
 */
public abstract class AbstractConfigurationWizardCreator implements ConfigurationWizardCreator {

	private static final long serialVersionUID = 1L;

	private Map<String, String> parameters = new HashMap<>();

	@Override
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}
}
