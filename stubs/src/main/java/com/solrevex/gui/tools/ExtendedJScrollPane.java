/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import javax.swing.JScrollPane;
import java.awt.Component;

/** A scroll pane. */
public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	public ExtendedJScrollPane(Component view) {
		super(view);
	}
	public ExtendedJScrollPane() {
		super();
	}
}
