/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

import com.solrevex.report.Reportable;

/**
 * A text for a report.
 */
public class DefaultReadable implements Reportable {

	private final String text;

	public DefaultReadable(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
