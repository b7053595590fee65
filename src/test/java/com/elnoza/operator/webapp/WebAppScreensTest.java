/*
 * Drives the builder's screens in the main window through the Screens helper: the development
 * session panel, the configuration panel, the cell editors of its parameter types and the Include
 * Process wizards. Before each test the repository points at a temporary folder holding
 * shop/app.process with the variable color.red, and the licence is marked valid. Swing calls run
 * on the event thread through onEdt. A click that opens a dialog is queued with later instead, so
 * the test thread can go on to wait for that dialog and answer it. Windows, the session and the
 * licence are cleared after each test.
 */
package com.elnoza.operator.webapp;

import static com.elnoza.operator.webapp.WebAppXml.PRODUCT;
import static com.elnoza.operator.webapp.WebAppXml.app;
import static com.elnoza.operator.webapp.WebAppXml.op;
import static com.elnoza.operator.webapp.WebAppXml.p;
import static com.elnoza.operator.webapp.WebAppXml.process;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.gui.dialog.MultipleSelectionPropertyDialog;
import com.elnoza.gui.panels.DevelopmentSessionAppObjectsTableModel;
import com.elnoza.gui.panels.DevelopmentSessionPanel;
import com.elnoza.gui.panels.DevelopmentSessionSessionObjectsTableModel;
import com.elnoza.gui.panels.WebAppConfigurationPanel;
import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.elnoza.objects.server.WebAuthenticationObject;
import com.elnoza.gui.panels.DevelopmentSessionVariablesTableModel;
import com.elnoza.test.Licences;
import com.elnoza.test.ProcessRunner;
import com.elnoza.test.Screens;
import com.elnoza.webapp.DevelopmentSession;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.actions.OpenAction;
import com.solrevex.gui.ParameterTable;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.properties.EnumerationPropertyDialog;
import com.solrevex.gui.properties.GenericParameterPanel;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ParameterService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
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
		// Every //Local location in these tests resolves inside this folder.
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
		// Waits for whichever JDialog opens next and clicks its OK button on the event thread; it
		// must run after the action that shows the dialog has been queued.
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
			// The parameter rows are found by their labels and the values go into column 1; both
			// values must be set before the init button is clicked.
			parameters.setValueAt("//Local/shop/app", parameters.getRow("web app process"), 1);
			parameters.setValueAt("ann", parameters.getRow("user name"), 1);
			Screens.click(panel, "webapp.development.init_session");
			return null;
		});
		// The session starts in the background, so the test polls until one is available.
		DevelopmentSession session = Screens.waitFor(() -> DevelopmentSession.isSessionAvailable() ? DevelopmentSession.getSession() : null);
		assertEquals("ann", session.getUsername());
		Screens.waitFor(() -> variables.getRowCount() == 1 ? true : null);
		// The one variable row shows the app's color.red split into name and value.
		assertEquals("color red", Screens.onEdt(() -> variables.getValueAt(0, 0) + " " + variables.getValueAt(0, 1)));
		Files.writeString(folder.resolve("prices.csv"), "item,qty,express\napple,1,yes\npear,2,no\n");
		session.setAppObject("prices", com.solrevex.Launcher.readCsv(folder.resolve("prices.csv")));
		session.setSessionObject("cart", com.solrevex.Launcher.readCsv(folder.resolve("prices.csv")));

		// Save asks for a location (answered by the next line) and then shows a message, which
		// confirm closes; the saved session appears as shop/saved.ioo.
		Screens.later(() -> Screens.click(panel, "webapp.development.save_session"));
		Screens.answer("//Local/shop/saved");
		confirm();
		Screens.waitFor(() -> Files.exists(folder.resolve("shop/saved.ioo")) ? true : null);

		Screens.onEdt(() -> {
			Screens.click(panel, "webapp.development.clear_session");
			return null;
		});
		assertFalse(DevelopmentSession.isSessionAvailable());

		// Loading reads the same location back after the clear, so the user, the variables and
		// both objects have to come from the file.
		Screens.later(() -> Screens.click(panel, "webapp.development.load_session"));
		Screens.answer("//Local/shop/saved");
		confirm();
		assertEquals("ann", DevelopmentSession.getSession().getUsername());
		Screens.waitFor(() -> variables.getRowCount() == 1 ? true : null);
		assertEquals(Set.of("prices"), Set.copyOf(DevelopmentSession.getSession().getAppObjects()));
		assertEquals(Set.of("cart"), Set.copyOf(DevelopmentSession.getSession().getSessionObjects()));
		// the loaded object keeps its columns' order and its two-value column's own values
		ExampleSet prices = (ExampleSet) DevelopmentSession.getSession().getAppObject("prices");
		List<String> columns = new ArrayList<>();
		prices.getAttributes().allAttributes().forEachRemaining(column -> columns.add(column.getName()));
		assertEquals(List.of("item", "qty", "express"), columns);
		// The express column keeps exactly the values yes and no, and row 1 (pear) still reads no.
		assertEquals(Set.of("yes", "no"), Set.copyOf(prices.getAttributes().get("express").getMapping().getValues()));
		assertEquals("no", prices.getExample(1).getValueAsString(prices.getAttributes().get("express")));

		Screens.later(() -> Screens.click(panel, "webapp.development.add_variables"));
		EnumerationPropertyDialog added = Screens.waitForWindow(EnumerationPropertyDialog.class);
		Screens.onEdt(() -> {
			// Appends size.big as a new line of the variables text, so the table grows to 2 rows
			// and the entry is written into shop/app.process.
			added.getTextArea().setText(added.getTextArea().getText() + "\nsize.big");
			Screens.click(added, "OK");
			return null;
		});
		Screens.waitFor(() -> variables.getRowCount() == 2 ? true : null);
		Screens.waitFor(() -> Files.readString(folder.resolve("shop/app.process")).contains("size.big") ? true : null);

		Screens.onEdt(() -> {
			Screens.click(panel, "webapp.development.open_app");
			return null;
		});
		// Open app loads the session's app process into the window, which then holds the operator
		// named app.
		assertNotNull(Screens.waitFor(() -> frame.getProcess() == null ? null : frame.getProcess().getOperator("app")));
	}

	@Test
	void cellEditorsChooseVariablesAndOpenTheApp() throws Exception {
		// The API address is only checked in the logged message below.
		ParameterService.setParameterValue("rmx_webapp_builder.webapp_api_url", "http://127.0.0.1:1/api/rest/process/app");
		MainFrame frame = Screens.open(folder, process(op("vars", "session.variables.GetVariablesOperator", p("filter_type", "subset"))
				+ app(p("title", "Shop"), ""), "app", "component"));
		// The variables button lists the session's variables, so the session has to exist before
		// the cell editor is opened.
		DevelopmentSession.initSession(new RepositoryLocation("//Local/shop/app"), new WebAuthenticationObject("ann", Set.of(), true));
		Operator vars = frame.getProcess().getOperator("vars");
		ParameterTable table = frame.getProcessView().getParameterTable();
		JButton variablesButton = Screens.onEdt(() -> {
			frame.getProcessView().selectOperator("vars");
			table.editCellAt(table.getRow("variables"), 1);
			// Starting to edit the variables cell turns its editor into a button, which opens the
			// multiple-selection dialog.
			return (JButton) table.getEditorComponent();
		});
		Screens.later(variablesButton::doClick);
		MultipleSelectionPropertyDialog dialog = Screens.waitForWindow(MultipleSelectionPropertyDialog.class);
		Screens.onEdt(() -> {
			Screens.components(dialog, JCheckBox.class).stream().filter(box -> box.getText().equals("color")).findFirst().get().setSelected(true);
			Screens.click(dialog, "OK");
			return null;
		});
		// The chosen names are stored as one string parameter, and transformString2List turns it
		// back into the list [color].
		assertEquals(List.of("color"), Screens.waitFor(() -> vars.getParameters().getParameterOrNull("variables") == null ? null
				: ParameterTypeMultipleSelection.transformString2List(vars.getParameters().getParameterOrNull("variables"))));

		// The process needs a repository location, because the logged URL contains the app's
		// folder 'shop'.
		frame.getProcess().setProcessLocation(new RepositoryProcessLocation(new RepositoryLocation("//Local/shop/app")));
		List<String> opened = ProcessRunner.logged(() -> Screens.onEdt(() -> {
			frame.getProcessView().selectOperator("app");
			table.editCellAt(table.getRow("open_webapp"), 1);
			((JButton) table.getEditorComponent()).doClick();
			return null;
		}));
		assertTrue(opened.stream().anyMatch(message -> message.contains("http://127.0.0.1:1/api/rest/process/app?")
				&& message.contains("format=html") && message.contains("shop")), opened.toString());
	}

	@Test
	void includeProcessWizardsStoreSpecificationsAndDebug() throws Exception {
		// The included process hands its input on as its result unchanged, so the two-row table
		// given to the outer process comes back.
		Files.writeString(folder.resolve("shop/sub.process"), "<process><connect from_port='input 1' to_port='result 1'/></process>");
		MainFrame frame = Screens.open(folder, "<process><operator name='include' class='com.elnoza.operator.process.IncludeProcessOperator'>"
				+ p("process_location", "//Local/shop/sub") + "</operator><connect from_port='input 1' to_op='include' to_port='input 1'/>"
				+ "<connect from_op='include' from_port='output 1' to_port='result 1'/></process>", "x\n1\n2\n");
		Screens.onEdt(() -> {
			frame.getProcessView().run();
			return null;
		});
		assertEquals("Process finished", frame.getProcessView().getStatus().getText());
		com.solrevex.Process outer = frame.getProcess();
		// The wizard stores one specification per input under shop/specifications/sub; the first
		// input's file name starts with 'in 01 - '.
		Screens.clickWizard(frame, "include", "create_process_specifications");
		try (java.util.stream.Stream<Path> stored = Files.list(folder.resolve("shop/specifications/sub"))) {
			assertEquals(1, stored.filter(file -> file.getFileName().toString().startsWith("in 01 - ")).count());
		}
		// the window shows and runs the process reopened with its specifications
		assertFalse(Screens.onEdt(() -> frame.getProcessView().selectOperator("include")));
		Screens.onEdt(() -> {
			frame.getProcessView().run();
			return null;
		});
		// Running the reopened process with its stored specification gives one result tab.
		assertEquals(1, Screens.onEdt(() -> frame.getResultsView().getTabCount()));
		Screens.onEdt(() -> {
			// The outer process has to be put back, because the debug wizard is started from its
			// include operator.
			frame.setProcess(outer);
			return null;
		});
		Screens.clickWizard(frame, "include", "debug_process");
		com.elnoza.process.DebugProcess debug = Screens.waitFor(
				() -> frame.getProcess() instanceof com.elnoza.process.DebugProcess ? (com.elnoza.process.DebugProcess) frame.getProcess() : null);
		// The debug process runs the included process on the outer input, so its first result
		// keeps the two rows.
		assertEquals(2, ((com.solrevex.example.ExampleSet) debug.run().getElementAt(0)).size());
	}

	@Test
	void configurationPanelAddsVariablesToTheSessionsApp() throws Exception {
		MainFrame frame = Screens.open(folder, null);
		DevelopmentSession.initSession(new RepositoryLocation("//Local/shop/app"), new WebAuthenticationObject("ann", Set.of(), true));
		WebAppConfigurationPanel panel = Screens.onEdt(() -> Screens.components(frame.getViews(), WebAppConfigurationPanel.class).get(0));
		Screens.later(() -> Screens.click(panel, "webapp.development.add_variables"));
		EnumerationPropertyDialog dialog = Screens.waitForWindow(EnumerationPropertyDialog.class);
		Screens.onEdt(() -> {
			// The text area holds only width.10, yet the app file must afterwards contain both
			// width.10 and color.red, so the new entries are added to the existing variables.
			dialog.getTextArea().setText("width.10");
			Screens.click(dialog, "OK");
			return null;
		});
		Screens.waitFor(() -> {
			String app = Files.readString(folder.resolve("shop/app.process"));
			return app.contains("width.10") && app.contains("color.red") ? true : null;
		});
	}

	@Test
	void sessionPanelPreviewsShowsObjectsAndOpensTheInitProcess() throws Exception {
		Files.writeString(folder.resolve("shop/init.process"), "<process></process>");
		Files.writeString(folder.resolve("shop/app.process"), process(app(p("title", "Shop", "init_process", "//Local/shop/init"), ""), "app", "component"));
		MainFrame frame = Screens.open(folder, null);
		DevelopmentSessionPanel panel = Screens.onEdt(() -> Screens.components(frame.getViews(), DevelopmentSessionPanel.class).get(0));
		Screens.onEdt(() -> {
			// Previewing needs the app opened in the window; the preview starts a session whose
			// web app is that location.
			OpenAction.open(new RepositoryProcessLocation(new RepositoryLocation("//Local/shop/app")), true);
			Screens.click(panel, "webapp.development.preview_webapp");
			return null;
		});
		DevelopmentSession session = Screens.waitFor(() -> DevelopmentSession.isSessionAvailable() ? DevelopmentSession.getSession() : null);
		assertEquals("//Local/shop/app", session.getWebApp().getAppRepositoryLocation().getAbsoluteLocation());

		Files.writeString(folder.resolve("prices.csv"), "item,qty,express\napple,1,yes\npear,2,no\n");
		session.setAppObject("prices", com.solrevex.Launcher.readCsv(folder.resolve("prices.csv")));
		session.setSessionObject("cart", com.solrevex.Launcher.readCsv(folder.resolve("prices.csv")));
		// Each object table is polled until the object just added appears as its single row.
		JTable appObjects = Screens.waitFor(() -> Screens.components(panel, JTable.class).stream()
				.filter(table -> table.getModel() instanceof DevelopmentSessionAppObjectsTableModel && table.getRowCount() == 1).findFirst().orElse(null));
		Screens.waitFor(() -> Screens.components(panel, JTable.class).stream()
				.filter(table -> table.getModel() instanceof DevelopmentSessionSessionObjectsTableModel && table.getRowCount() == 1).findFirst().orElse(null));
		Screens.onEdt(() -> {
			java.awt.Rectangle cell = appObjects.getCellRect(0, 0, true);
			// A click count of 2 on the first cell of the app objects table opens the object as
			// the first result tab, titled after its renderer.
			appObjects.dispatchEvent(new java.awt.event.MouseEvent(appObjects, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false));
			return null;
		});
		assertEquals("result 1: " + com.solrevex.gui.renderer.RendererService.getName(session.getAppObject("prices").getClass()),
				Screens.waitFor(() -> frame.getResultsView().getTabCount() == 1 ? frame.getResultsView().getTitleAt(0) : null));

		Screens.onEdt(() -> {
			// Open init app loads the process named by the app's init_process parameter, here
			// //Local/shop/init.
			Screens.click(panel, "webapp.development.open_init_app");
			return null;
		});
		assertEquals("//Local/shop/init", Screens.waitFor(() -> frame.getProcess().getRepositoryLocation() == null ? null
				: frame.getProcess().getRepositoryLocation().getAbsoluteLocation()));
	}
}
