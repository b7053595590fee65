/*
 * Opens a statistics operator while its product is unlicensed, follows the licence button in its
 * parameter table to the activation dialog, and enters a malformed key. The test checks that the
 * key is stored yet the licence stays invalid, so the parameter remains. After each test, the
 * product's email and key are cleared and its licence state is recomputed.
 */
package com.elnoza.gui.wizards;

import static com.elnoza.test.Screens.components;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.license.LicenseManager;
import com.elnoza.test.Screens;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.ParameterTable;
import com.solrevex.tools.ParameterService;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseKeyActivationDialogTest {

	private static final String PRODUCT = "rmx_statistics";

	@AfterEach
	void close() throws Exception {
		Screens.closeAll();
		// Clearing email and key and then calling update recomputes the product's licence state,
		// so no other test sees the stored key.
		ParameterService.setParameterValue(PRODUCT + LicenseManager.PARAMETER_SUFFIX_EMAIL, null);
		ParameterService.setParameterValue(PRODUCT + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY, null);
		LicenseManager.update(PRODUCT);
	}

	/** The dialog opens from the unlicensed operator's licence parameter and refuses a wrong key. */
	@Test
	void wrongKeyIsRefused(@TempDir Path folder) throws Exception {
		MainFrame frame = Screens.open(folder, "<process><operator name=\"ttest\" "
				+ "class=\"com.elnoza.operator.statistics.tests.mean.TTestOperator\"/></process>");
		ParameterTable table = Screens.onEdt(() -> {
			frame.getProcessView().selectOperator("ttest");
			return frame.getProcessView().getParameterTable();
		});
		// The configure_operator row is the licence parameter, shown while the product is
		// unlicensed; a negative index means it is absent.
		int row = Screens.onEdt(() -> table.getRow("configure_operator"));
		assertTrue(row >= 0, "licence parameter shown");
		JButton button = Screens.onEdt(() -> {
			// Starting to edit the value column makes the table's editor component the licence
			// button.
			table.editCellAt(row, 1);
			return (JButton) table.getEditorComponent();
		});
		assertEquals("activate_license", button.getText());
		// The click is queued with later so that opening the dialog does not hold up the test
		// thread, which then waits for the window.
		Screens.later(button::doClick);
		LicenseKeyActivationDialog dialog = Screens.waitForWindow(LicenseKeyActivationDialog.class);
		List<JTextField> fields = Screens.onEdt(() -> components(dialog, JTextField.class));
		Screens.onEdt(() -> {
			// The first text field is the email and the second the licence key, in dialog order.
			fields.get(0).setText("someone@example.org");
			fields.get(1).setText("not-a-licence-key");
			Screens.click(dialog, "OK");
			return null;
		});
		// OK closes the dialog and stores the key even though the key is malformed; validity is
		// checked separately below.
		assertFalse(dialog.isShowing());
		assertEquals("not-a-licence-key", ParameterService.getParameterValue(PRODUCT + LicenseManager.PARAMETER_SUFFIX_LICENSE_KEY));
		assertFalse(LicenseManager.isLicenseValidAndMaintained(PRODUCT));
		// Reselecting the operator refreshes the parameter table; the licence row must still be
		// present.
		assertTrue(Screens.onEdt(() -> {
			frame.getProcessView().selectOperator("ttest");
			return table.getRow("configure_operator") >= 0;
		}), "still unlicensed");
	}


}
