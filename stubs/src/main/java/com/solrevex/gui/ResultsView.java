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

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The results of the last run: a tab for each, holding a tab for each renderer registered for its
 * class, else its text.
 */
public class ResultsView extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	/** Shows a tab for each result; its renderers build their views in the background. */
	public void showResults(IOContainer container) {
		removeAll();
		int index = 1;
		for (IOObject object : container.asList()) {
			JPanel holder = new JPanel(new BorderLayout());
			addTab("result " + index++ + ": " + RendererService.getName(object == null ? null : object.getClass()), holder);
			Thread thread = new Thread(() -> {
				JTabbedPane view = createRenderersView(object, container);
				SwingUtilities.invokeLater(() -> {
					holder.add(view, BorderLayout.CENTER);
					holder.revalidate();
				});
			}, "Render result");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/** @return the renderers' views of the result at the index, or null while they are being built */
	public JTabbedPane getRenderersView(int index) {
		JPanel holder = (JPanel) getComponentAt(index);
		return holder.getComponentCount() == 0 ? null : (JTabbedPane) holder.getComponent(0);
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
