/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.wizards;

import com.solrevex.parameter.Parameters;

/**
 * What a configuration wizard configures: its parameters.
 */
public interface ConfigurationListener {

	Parameters getParameters();

	void setParameters(Parameters parameters);
}
