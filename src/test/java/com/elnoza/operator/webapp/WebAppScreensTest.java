package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.PRODUCT;
import static com.elnoza.operator.webapp.WebAppXml.app;
import static com.elnoza.operator.webapp.WebAppXml.p;
import static com.elnoza.operator.webapp.WebAppXml.process;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.elnoza.gui.panels.DevelopmentSessionPanel;
import com.elnoza.gui.panels.DevelopmentSessionVariablesTableModel;
import com.elnoza.test.Licences;
import com.elnoza.test.Screens;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.ParameterTable;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web-app builder's screens in the main window: the development session panel, the cell
 * editors of its parameter types and the wizards of Include Process.
 */
class WebAppScreensTest {

	@TempDir
	Path folder;

	@BeforeEach
	void repository() throws Exception {
		ParameterService.setParameterValue(RepositoryManager.SETTING_REPOSITORY, folder.toString());
		Files.createDirectories(folder.resolve("shop"));
		Files.writeString(folder.resolve("shop/app.process"),
				process(app(p("title", "Shop") + "<enumeration key='variables'><parameter value='color.red'/></enumeration>", ""), "app", "component"));
		Licences.markValid(PRODUCT);
	}

	@AfterEach
	void close() throws Exception {
		Screens.closeAll();
		DevelopmentSession.setSession(null);
		Licences.reset(PRODUCT);
	}

	/** Confirms the message dialog that shows next. */
	private static void confirm() throws Exception {
		javax.swing.JDialog dialog = Screens.waitForWindow(javax.swing.JDialog.class);
		Screens.onEdt(() -> {
			Screens.click(dialog, "OK");
			return null;
		});
	}

	@Test
	void developmentSessionInitiatedSavedClearedAndLoaded() throws Exception {
		MainFrame frame = Screens.open(folder, null);
		DevelopmentSessionPanel panel = Screens.onEdt(() -> Screens.components(frame.getViews(), DevelopmentSessionPanel.class).get(0));
		ParameterTable parameters = Screens.onEdt(() -> Screens.components(panel, GenericParameterPanel.class).get(0).getTable());
		JTable variables = Screens.onEdt(() -> Screens.components(panel, JTable.class).stream()
				.filter(table -> table.getModel() instanceof DevelopmentSessionVariablesTableModel).findFirst().get());
		Screens.onEdt(() -> {
			parameters.setValueAt("//Local/shop/app", parameters.getRow("web app process"), 1);
			parameters.setValueAt("ann", parameters.getRow("user name"), 1);
			Screens.click(panel, "webapp.development.init_session");
			return null;
		});
		DevelopmentSession session = Screens.waitFor(() -> DevelopmentSession.isSessionAvailable() ? DevelopmentSession.getSession() : null);
		assertEquals("ann", session.getUsername());
		Screens.waitFor(() -> variables.getRowCount() == 1 ? true : null);
		assertEquals("color red", Screens.onEdt(() -> variables.getValueAt(0, 0) + " " + variables.getValueAt(0, 1)));

		Screens.later(() -> Screens.click(panel, "webapp.development.save_session"));
		Screens.answer("//Local/shop/saved");
		confirm();
		Screens.waitFor(() -> Files.exists(folder.resolve("shop/saved.ioo")) ? true : null);

		Screens.onEdt(() -> {
			Screens.click(panel, "webapp.development.clear_session");
			return null;
		});
		assertFalse(DevelopmentSession.isSessionAvailable());

		Screens.later(() -> Screens.click(panel, "webapp.development.load_session"));
		Screens.answer("//Local/shop/saved");
		confirm();
		assertEquals("ann", DevelopmentSession.getSession().getUsername());
		Screens.waitFor(() -> variables.getRowCount() == 1 ? true : null);

		Screens.onEdt(() -> {
			Screens.click(panel, "webapp.development.open_app");
			return null;
		});
		assertNotNull(Screens.waitFor(() -> frame.getProcess() == null ? null : frame.getProcess().getOperator("app")));
	}
}
