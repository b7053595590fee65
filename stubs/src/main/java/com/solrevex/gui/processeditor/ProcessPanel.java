/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.processeditor;

import com.solrevex.gui.flow.processrendering.view.ProcessRendererView;

/**
 * The panel of the main window showing the process.
 */
public class ProcessPanel {

	private final ProcessRendererView processRenderer = new ProcessRendererView();

	public ProcessRendererView getProcessRenderer() {
		return processRenderer;
	}
}
