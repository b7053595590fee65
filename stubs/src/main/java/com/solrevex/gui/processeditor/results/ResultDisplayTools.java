/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.processeditor.results;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Builds the view of a result object: the stand-in shows its text.
 */
public class ResultDisplayTools {

	public static Component createVisualizationComponent(IOObject result, IOContainer resultContainer, String name, boolean showCards) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(name), BorderLayout.NORTH);
		JTextArea text = new JTextArea(String.valueOf(result));
		text.setEditable(false);
		panel.add(new JScrollPane(text), BorderLayout.CENTER);
		return panel;
	}
}
