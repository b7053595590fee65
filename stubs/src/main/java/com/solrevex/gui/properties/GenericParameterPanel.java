/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.properties;

import com.solrevex.parameter.Parameters;

/** A panel editing a set of parameters that belong to no operator. */
public class GenericParameterPanel extends PropertyPanel {

	private static final long serialVersionUID = 1L;

	private Parameters parameters;

	private final com.solrevex.gui.ParameterTable table = new com.solrevex.gui.ParameterTable();

	/** Shows the parameters in a table, each edited as in the operators' parameter table. */
	public GenericParameterPanel(Parameters parameters) {
		this.parameters = parameters;
		setLayout(new java.awt.BorderLayout());
		add(table, java.awt.BorderLayout.CENTER);
		setupComponents();
	}

	public com.solrevex.gui.ParameterTable getTable() {
		return table;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
		setupComponents();
	}

	public void setValue(String key, String value) {
		parameters.setParameter(key, value);
		table.repaint();
	}

	/** Shows the parameters' types and values anew. */
	public void setupComponents() {
		table.show(parameters.getParameterTypes(), parameters, null);
	}
}
