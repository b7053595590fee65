/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.flow.processrendering.view;

import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;

/**
 * The view drawing the process.
 */
public class ProcessRendererView {

	private final ProcessRendererModel model = new ProcessRendererModel();

	public ProcessRendererModel getModel() {
		return model;
	}
}
