/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.parameter.Parameters;

/** A panel editing a set of parameters that belong to no operator. */
public class GenericParameterPanel extends PropertyPanel {

	private static final long serialVersionUID = 1L;

	private Parameters parameters;

	public GenericParameterPanel(Parameters parameters) {
		this.parameters = parameters;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	public void setValue(String key, String value) {
		parameters.setParameter(key, value);
	}

	public void setupComponents() {}
}
