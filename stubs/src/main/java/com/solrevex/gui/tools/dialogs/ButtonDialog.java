/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with a content component above a row of buttons. The stand-in has no message bundles:
 * the title is the key and its arguments.
 */
public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final String key;
	private boolean confirmed;

	public ButtonDialog(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, key + (arguments == null || arguments.length == 0 ? "" : " " + Arrays.toString(arguments)), modalityType);
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	protected JButton makeOkButton() {
		JButton button = new JButton("OK");
		button.addActionListener(e -> ok());
		return button;
	}

	protected JButton makeCancelButton() {
		JButton button = new JButton("Cancel");
		button.addActionListener(e -> cancel());
		return button;
	}

	/** Lays out the component above the buttons and sizes the dialog. */
	protected void layoutDefault(JComponent centerComponent, AbstractButton... buttons) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (AbstractButton button : buttons) {
			buttonPanel.add(button);
		}
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(centerComponent, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	protected void ok() {
		confirmed = true;
		dispose();
	}

	protected void cancel() {
		confirmed = false;
		dispose();
	}

	public boolean wasConfirmed() {
		return confirmed;
	}
}
