/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools.dialogs;

import javax.swing.JLabel;
import java.awt.Window;

/** Asks the user to confirm, by its key and arguments. */
public class ConfirmDialog extends ButtonDialog {

	private static final long serialVersionUID = 1L;

	public static final int OK_CANCEL_OPTION = 2;
	public static final int YES_NO_OPTION = 0;
	public static final int YES_OPTION = 0;
	public static final int OK_OPTION = 0;
	public static final int NO_OPTION = 1;
	public static final int CANCEL_OPTION = 2;

	public ConfirmDialog(Window owner, String key, int mode, boolean showAskAgainCheckbox, Object... arguments) {
		super(owner, "confirm." + key, ModalityType.APPLICATION_MODAL, arguments);
		layoutDefault(new JLabel(getTitle()), makeOkButton(), makeCancelButton());
	}

	public int getReturnOption() {
		return wasConfirmed() ? YES_OPTION : CANCEL_OPTION;
	}
}
