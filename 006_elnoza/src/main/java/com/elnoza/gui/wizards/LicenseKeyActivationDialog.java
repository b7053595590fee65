/*
 * A modal dialog that collects a licensee email address and activation key for one product, checks
 * them as the user types, and on OK stores them and asks LicenseManager to re-evaluate that
 * product. The constructor first checks clipboard permission, then fills both fields from the
 * stored parameters or the clipboard, then wires up focus listeners for the gray placeholder text
 * and a document listener that validates. The document listeners are attached only after the
 * fields are filled, so validation runs only once the user edits a field. ok() writes both fields
 * back to the parameters before closing.
 */
package com.elnoza.gui.wizards;

import com.elnoza.license.License;
import com.elnoza.license.LicenseManager;
import com.elnoza.license.ProductInformation;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.parameter.ParameterType;
import com.solrevex.tools.ParameterService;

import java.awt.AWTPermission;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.security.AccessControlException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog where users can enter their email address and activation key. This dialog will also
 * provide feedback if those data form a valid license.
 *
 */
public class LicenseKeyActivationDialog extends ButtonDialog {

	/**
	 * Shared by both text fields, so editing either one re-runs the same validation over the
	 * current contents of both.
	 */
	private class LicenseCheckingDocumentListener implements DocumentListener {

		@Override
		public void insertUpdate(DocumentEvent e) {
			update();

		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			update();

		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			update();
		}

		/**
		 * Validates only when neither field is empty or still showing its placeholder. It builds a
		 * License from the product's public key and the key text, then checks it against the
		 * product name and the email. An IOException from building the license leaves the label
		 * unchanged.
		 */
		private void update() {
			try {
				if (!keyField.getText().isEmpty() && !keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
					if (!emailField.getText().isEmpty() && !emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS)) {
						License license = new License(productInformation.getProductPublicKey(), keyField.getText());
						if (license.isValid(productInformation.getProductName(), emailField.getText())) {
							validityLabel.setText("License is valid. Press OK to activate. You need to reload the current process to apply changes.");
							validityLabel.setForeground(Color.black);
						} else {
							if (isClipboardAccessible) {
								validityLabel.setText("License invalid.");
								validityLabel.setForeground(Color.red);
							}
						}
					}
				}
			} catch (IOException ex) {
			}

		}

	}

	private static final long serialVersionUID = 1L;
	private JPanel centerComponent = new JPanel();
	/**
	 * Referencing the constants declared below is legal because they are compile-time constant
	 * strings.
	 */
	private JTextField emailField = new JTextField(TEXT_YOUR_EMAIL_ADDRESS);
	private JTextField keyField = new JTextField(TEXT_YOUR_ACTIVATION_KEY);

	private static final String TEXT_YOUR_EMAIL_ADDRESS = "Enter your email address here";
	private static final String TEXT_YOUR_ACTIVATION_KEY = "Paste your activation key here";
	private JLabel validityLabel = new JLabel("Please enter your email and activation key above.");
	private boolean isClipboardAccessible = true;

	private ProductInformation productInformation;

	/**
	 * Creates a new dialog.
	 *
	 * @param type
	 *            the parameter type that started this dialog
	 * @param key
	 *            the internationalization key
	 */
	public LicenseKeyActivationDialog(ParameterType type, String key, ProductInformation productInformation) {

		// The owner is null, and the product name is passed in the argument array that goes with
		// the "activate_license" key.
		super(null, "activate_license", Dialog.ModalityType.APPLICATION_MODAL, new Object[] { productInformation.getProductName() });
		JButton okButton = makeOkButton();

		try {
			// This check only runs when a security manager is installed. If clipboard access is
			// denied, OK and both fields are disabled, so the user cannot activate a license here.
			if (System.getSecurityManager() != null) System.getSecurityManager().checkPermission(new AWTPermission("accessClipboard"));
		} catch (SecurityException ex) {
			validityLabel.setText("Access to clipboard forbidden for extensions by SolreVex Security mechanism. Please go to SolreVex preferences, Licenses tab and enter license data there.");
			validityLabel.setForeground(Color.red);
			okButton.setEnabled(false);
			keyField.setEnabled(false);
			emailField.setEnabled(false);
		}

		this.productInformation = productInformation;

		// Parameter keys are the product name plus a suffix, so each product keeps its own email
		// and key settings.
		String licenseKey = ParameterService.getParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY);
		String emailAddress = ParameterService.getParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_EMAIL);

		// An empty stored value keeps the placeholder text in the field and only grays it out.
		if (emailAddress.isEmpty()) {
			emailField.setForeground(Color.gray);
		} else {
			emailField.setText(emailAddress);
		}
		// The clipboard is read only when no key is stored. Any failure, such as a headless
		// environment or non-text content, is ignored and the placeholder stays.
		if (licenseKey.isEmpty()) {
			try {
				String clipboardContent = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
				if (clipboardContent != null && !clipboardContent.isEmpty()) {
					keyField.setText(clipboardContent);
				}
			} catch (HeadlessException | UnsupportedFlavorException | IOException | AccessControlException e1) {
			}
		}
		emailField.setMaximumSize(new Dimension(200, 100));

		emailField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				if (emailField.getText().isEmpty() || emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS)) {
					emailField.setText(TEXT_YOUR_EMAIL_ADDRESS);
					emailField.setForeground(Color.gray);
				}

			}

			@Override
			public void focusGained(FocusEvent e) {
				if (emailField.getText().equals(TEXT_YOUR_EMAIL_ADDRESS) || emailField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
					emailField.setText("");
					emailField.setForeground(Color.black);
				}

			}
		});
		if (licenseKey.isEmpty()) {
			keyField.setForeground(Color.gray);
		} else {
			keyField.setText(licenseKey);
		}
		// 80 columns sets the preferred width so a long pasted key is readable.
		keyField.setColumns(80);
		keyField.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				if (keyField.getText().isEmpty()) {
					keyField.setText(TEXT_YOUR_ACTIVATION_KEY);
					keyField.setForeground(Color.gray);
				}

			}

			@Override
			public void focusGained(FocusEvent e) {
				if (keyField.getText().equals(TEXT_YOUR_ACTIVATION_KEY)) {
					keyField.setText("");
					keyField.setForeground(Color.black);
				}

			}
		});
		emailField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());
		keyField.getDocument().addDocumentListener(new LicenseCheckingDocumentListener());

		// Three rows hold the email field, the key field and the validity label, in the order they
		// are added.
		GridLayout layout = new GridLayout(3, 1);
		layout.setHgap(10);
		layout.setVgap(10);
		centerComponent.setLayout(layout);

		centerComponent.add(emailField);

		centerComponent.add(keyField);

		centerComponent.add(validityLabel);

		layoutDefault(centerComponent, new AbstractButton[] { okButton, makeCancelButton() });
	}

	@Override
	protected void ok() {
		ParameterService.setParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_EMAIL, emailField.getText());
		ParameterService.setParameterValue(productInformation.getProductName() + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY, keyField.getText());
		ParameterService.saveParameters();
		// This runs after the save so that LicenseManager reads the values just written and
		// rebuilds its validity sets for this product.
		LicenseManager.update(productInformation.getProductName());
		super.ok();
	}

}
