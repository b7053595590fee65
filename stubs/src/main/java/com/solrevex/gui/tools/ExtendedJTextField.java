/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import javax.swing.JTextField;

/**
 * A text field.
 */
public class ExtendedJTextField extends JTextField {

	private static final long serialVersionUID = 1L;
}
