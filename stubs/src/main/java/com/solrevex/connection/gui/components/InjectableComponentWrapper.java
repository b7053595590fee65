/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui.components;

import com.solrevex.connection.gui.model.ConnectionParameterModel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds the input component of a connection parameter.
 */
public class InjectableComponentWrapper extends JPanel {

	private static final long serialVersionUID = 1L;

	public InjectableComponentWrapper(JComponent component, ConnectionParameterModel parameter) {
		super(new BorderLayout());
		add(component, BorderLayout.CENTER);
	}
}
