/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.example.ExampleSet;
import com.solrevex.gui.renderer.Renderer;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.Tools;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * The results of the last run: a tab for each, holding a tab for each renderer registered for its
 * class, else its text.
 */
public class ResultsView extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public void showResults(IOContainer container) {
		removeAll();
		int index = 1;
		for (IOObject object : container.asList()) {
			addTab("result " + index++ + ": " + RendererService.getName(object == null ? null : object.getClass()),
					createRenderersView(object, container));
		}
	}

	/** @return a tab for each renderer of the object, or its text where none is registered */
	public static JTabbedPane createRenderersView(Object object, IOContainer container) {
		JTabbedPane renderers = new JTabbedPane();
		for (Renderer renderer : RendererService.getRenderers(object)) {
			Component component = renderer.getVisualizationComponent(object, container);
			renderers.addTab(renderer.getName(), component == null ? new JLabel() : component);
		}
		if (renderers.getTabCount() == 0) {
			String text = object instanceof ExampleSet ? Tools.toTable((ExampleSet) object) : String.valueOf(object);
			JTextArea area = new JTextArea(text);
			area.setEditable(false);
			renderers.addTab("Text", new JScrollPane(area));
		}
		return renderers;
	}
}
