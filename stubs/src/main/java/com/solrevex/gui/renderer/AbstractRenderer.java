/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

/**
 * Shows a kind of result object in the result view.
 */
public abstract class AbstractRenderer implements Renderer {

	@Override
	public abstract String getName();

	public abstract Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight);

	@Override
	public String toString() {
		return getName();
	}
}
