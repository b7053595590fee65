/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;

import java.awt.Component;

/**
 * Shows a result object of the classes it is registered for.
 */
public interface Renderer {

	String getName();

	Component getVisualizationComponent(Object renderable, IOContainer ioContainer);
}
