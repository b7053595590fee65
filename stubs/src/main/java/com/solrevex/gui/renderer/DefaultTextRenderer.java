/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.operator.IOContainer;
import com.solrevex.report.Reportable;

/**
 * A renderer showing a result as text; its report is that text.
 */
public abstract class DefaultTextRenderer extends AbstractRenderer {

	public Reportable createReportable(Object renderable, IOContainer ioContainer) {
		return new DefaultReadable(String.valueOf(renderable));
	}

	@Override
	public Reportable createReportable(Object renderable, IOContainer ioContainer, int desiredWidth, int desiredHeight) {
		return createReportable(renderable, ioContainer);
	}
}
