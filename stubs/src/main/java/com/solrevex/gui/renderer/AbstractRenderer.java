/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

/**
 * Base of renderers: a named view of a result and what it hands to a report.
 */
public abstract class AbstractRenderer implements Renderer {
import java.awt.Component;

/**
 * Shows a kind of result object in the result view.
 */
public abstract class AbstractRenderer {

	public abstract String getName();

	public abstract Component getVisualizationComponent(Object renderable, IOContainer ioContainer);

	public abstract Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight);

	@Override
	public String toString() {
		return getName();
	}

	public abstract Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight);
}
