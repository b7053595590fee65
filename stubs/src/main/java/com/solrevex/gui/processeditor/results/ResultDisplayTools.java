/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.processeditor.results;

import com.solrevex.gui.ResultsView;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Builds the view of a result object: its name above the views of the renderers registered for
 * its class, else its text.
 */
public class ResultDisplayTools {

	public static Component createVisualizationComponent(IOObject result, IOContainer resultContainer, String name, boolean showCards) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(name), BorderLayout.NORTH);
		panel.add(ResultsView.createRenderersView(result, resultContainer), BorderLayout.CENTER);
		return panel;
	}
}
