/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools.dialogs;

import javax.swing.JLabel;
import java.awt.Window;

/** Tells the user of an error, by its key and arguments. */
public class ErrorDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public ErrorDialog(Window owner, String key, Object... arguments) {
		super(owner, "error." + key, ModalityType.APPLICATION_MODAL, arguments);
		layoutDefault(new JLabel(getTitle()), makeOkButton());
	}
}
