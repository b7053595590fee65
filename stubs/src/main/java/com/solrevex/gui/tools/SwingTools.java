/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

/**
 * Helpers of the host's screens.
 */
public final class SwingTools {

	private SwingTools() {}

	/** Shows the prompt as the field's tool tip. */
	public static void setPrompt(String prompt, JTextComponent textComponent) {
		textComponent.setToolTipText(prompt);
	}

	/** Shows an error message: its key and arguments; logs it without a display. */
	public static void showSimpleErrorMessage(String key, Object... arguments) {
		showSimpleErrorMessage(key, null, arguments);
	}

	/** Shows an error message: its key, arguments and the error; logs it without a display. */
	public static void showSimpleErrorMessage(String key, Throwable e, Object... arguments) {
		String message = key + (arguments.length == 0 ? "" : " " + Arrays.toString(arguments)) + (e == null ? "" : ": " + e.getMessage());
		if (GraphicsEnvironment.isHeadless()) {
			com.solrevex.tools.LogService.getRoot().warning(message);
		} else {
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
