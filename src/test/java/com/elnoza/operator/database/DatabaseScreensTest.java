/*
 * Drives the Swing main frame through the Screens helper to check the database screens end to end
 * against the connection pg. Swing work runs on the event dispatch thread through Screens.onEdt.
 * Actions that open a modal dialog are started with Screens.later, so the test thread stays free
 * to answer the dialog or wait for it. Screens.waitFor polls its supplier until it returns
 * something other than null. After each test every window is closed and licensing is switched off;
 * only the first test switches it on.
 */
package com.elnoza.operator.database;

import static com.elnoza.operator.database.DatabaseTestSupport.licensed;
import static com.elnoza.operator.database.DatabaseTestSupport.sql;
import static com.elnoza.test.Screens.components;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.gui.connections.ConnectionParameterComboField;
import com.elnoza.gui.connections.SQLConnectionGUI;
import com.elnoza.gui.renderer.actions.UpdateDatabaseMetaDataAction;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.test.Screens;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.ParameterTable;
import com.solrevex.gui.viewer.DataViewer;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.ParameterService;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-database screens: a query object's three views, the SQL connection editor and the tool
 * tip of query meta data.
 */
class DatabaseScreensTest {

	/**
	 * Define Query wraps Use Table on screen_fruit and sends its query object to the first result
	 * port. One test derives a longer process from this text by string replacement, so the table
	 * name and the text of the connect element must stay exactly as written.
	 */
	private static final String PROCESS = "<process><operator name='define' class='com.elnoza.operator.database.DefineDatabaseQueryOperator'>"
			+ "<parameter key='database_connection' value='pg'/><process>"
			+ "<operator name='use' class='com.elnoza.operator.database.query.UseTableOperator'><parameter key='table' value='screen_fruit'/></operator>"
			+ "<connect from_op='use' from_port='query output' to_port='query object'/></process></operator>"
			+ "<connect from_op='define' from_port='query object' to_port='result 1'/></process>";

	/** The table is made once: a read of it may leave its pooled connection's transaction open. */
	@BeforeAll
	static void table() throws Exception {
		// The two rows are what the table view later counts, and the two columns are what the meta
		// data table lists.
		sql("DROP TABLE IF EXISTS screen_fruit", "CREATE TABLE screen_fruit (id INTEGER, name VARCHAR(20))",
				"INSERT INTO screen_fruit VALUES (1, 'apple'), (2, 'pear')");
	}

	@BeforeEach
	void connection() {
		DatabaseTestSupport.defineConnection();
	}

	@AfterEach
	void close() throws Exception {
		// This runs even when a test fails, so an open window or the license state cannot carry
		// over into the next test.
		Screens.closeAll();
		licensed(false);
	}

	@Test
	void queryObjectShownAsTableXmlAndSql(@TempDir Path folder) throws Exception {
		// Licensing is on only here, for the test that runs the process.
		licensed(true);
		MainFrame frame = Screens.open(folder, PROCESS);
		// onEdt takes a callable that returns a value, so the block returns null.
		Screens.onEdt(() -> {
			frame.getProcessView().run();
			return null;
		});
		// Waits until the renderers of result 0 exist, that is, until the run has delivered its
		// output.
		JTabbedPane views = Screens.waitFor(() -> frame.getResultsView().getRenderersView(0));
		assertEquals("Process finished", frame.getProcessView().getStatus().getText());
		// The tab indexes 0, 1 and 2 used below depend on this order.
		assertEquals(List.of("Database Query", "XML view", "Query View"), Screens.onEdt(() -> titles(views)));
		String xml = Screens.onEdt(() -> components((Container) views.getComponentAt(1), JEditorPane.class).get(0).getText());
		assertTrue(xml.contains("screen_fruit"), xml);
		String statement = Screens.onEdt(() -> components((Container) views.getComponentAt(2), JEditorPane.class).get(0).getText());
		// Only the statement is upper-cased, to find FROM; the table name is matched exactly as
		// written.
		assertTrue(statement.toUpperCase().contains("FROM") && statement.contains("screen_fruit"), statement);
		JTable table = null;
		// Polls at most 200 times, 50 ms apart, about 10 seconds in all, because the data viewer
		// in the first tab appears after the tabs do.
		for (int i = 0; i < 200 && table == null; i++) {
			Thread.sleep(50);
			List<DataViewer> viewers = Screens.onEdt(() -> components((Container) views.getComponentAt(0), DataViewer.class));
			table = viewers.isEmpty() ? null : viewers.get(0).getTable();
		}
		// The two rows are the apple and pear rows inserted in table().
		assertEquals(2, table.getRowCount());
		// The repository parameter points at the temporary folder, so the stored file lands there.
		ParameterService.setParameterValue("solrevex.repository", folder.toString());
		// The click opens a dialog, so it is started with later. The next line types the location
		// into that dialog.
		Screens.later(() -> Screens.click((Container) views.getComponentAt(0), "Store in repository"));
		Screens.answer("//Local/fruit");
		// //Local/fruit becomes the file fruit.ioo directly in the folder, the NAME.ioo form of a
		// stored repository object.
		assertTrue(Screens.waitFor(() -> java.nio.file.Files.exists(folder.resolve("fruit.ioo")) ? true : null));
	}

	@Test
	void sqlConnectionEditorStoresItsValues(@TempDir Path folder) throws Exception {
		MainFrame frame = Screens.open(folder, null);
		// A negative row means the connection is not listed, which the assertion rules out.
		int row = Screens.onEdt(() -> frame.getConnectionsView().getRow("sql_connection", "pg"));
		assertTrue(row >= 0);
		// edit opens a modal dialog, so it is started with later. The dialog is then awaited as a
		// window.
		Screens.later(() -> frame.getConnectionsView().edit(row));
		ButtonDialog dialog = Screens.waitForWindow(ButtonDialog.class);
		Screens.onEdt(() -> {
			SQLConnectionGUI editor = components(dialog, SQLConnectionGUI.class).get(0);
			JComboBox<?> system = components(editor, JComboBox.class).get(0);
			assertEquals("PostgreSQL", system.getSelectedItem());
			// The URL field is picked by its text starting with jdbc:, not by its position among
			// the text fields.
			JTextField url = components(editor, JTextField.class).stream()
					.filter(field -> field.getText().startsWith("jdbc:")).findFirst().get();
			url.setText(DatabaseTestSupport.URL + "&ApplicationName=edited");
			// Pressing OK is what stores the edited values. The check below reads them back from
			// ParameterService.
			components(dialog, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get().doClick();
			return null;
		});
		// The stored key has the form connection, connection type, connection name, field, joined
		// by dots.
		assertEquals(DatabaseTestSupport.URL + "&ApplicationName=edited",
				ParameterService.getParameterValue("connection.sql_connection.pg.database_url"));
	}

	@Test
	void anEncryptedValueShownAsItsPlaceholderKeepsItsValue() throws Exception {
		ConnectionParameterModel password = new ConnectionParameterModel("sql_connection", "", "password", "secret", true, true);
		// The field is built with an empty list of choices. Only its effect on the model is
		// checked.
		Screens.onEdt(() -> new ConnectionParameterComboField(password, new Vector<>()));
		// Building the field must not replace the model's value with the text it displays.
		assertEquals("secret", password.getValue());
	}

	@Test
	void queryMetaDataToolTipListsTheColumnsOnceUpdated(@TempDir Path folder) throws Exception {
		MainFrame frame = Screens.open(folder, PROCESS);
		// the database's tables as known before are brought up to date first
		UpdateDatabaseMetaDataAction update = new UpdateDatabaseMetaDataAction(true, "database_extension.synchronize_with_database",
				(ConnectionProvider) frame.getProcess().getOperator("define"));
		// The action is invoked straight from the test thread. The event's source is only a label
		// string, and its effect is awaited below.
		update.actionPerformed(new ActionEvent("database_connection", ActionEvent.ACTION_PERFORMED, null));
		// Each poll selects the operators and the port again, and returns null until the meta data
		// table has rows, so waitFor keeps retrying.
		JTable table = Screens.waitFor(() -> {
			frame.getProcessView().selectOperator("define");
			frame.getProcessView().selectOperator("use");
			frame.getProcessView().selectPort("query output");
			List<JTable> tables = components(frame.getProcessView().getMetaDataView(), JTable.class);
			return tables.isEmpty() || tables.get(0).getRowCount() == 0 ? null : tables.get(0);
		});
		assertEquals(2, table.getRowCount());
		// The INTEGER column is shown as integer and the VARCHAR column as polynominal.
		assertEquals("id integer name polynominal", table.getValueAt(0, 0) + " " + table.getValueAt(0, 1) + " " + table.getValueAt(1, 0) + " "
				+ table.getValueAt(1, 1));
	}

	@Test
	void tableParameterOffersTheDatabasesTablesAndSynchronizesThem(@TempDir Path folder) throws Exception {
		// The table must not exist when the list is first read, so that only synchronizing can
		// bring it in.
		sql("DROP TABLE IF EXISTS screen_later");
		MainFrame frame = Screens.open(folder, PROCESS);
		JComboBox<?> tables = synchronizedList(frame, "use", "table", "screen_fruit", "CREATE TABLE screen_later (id INTEGER)");
		Screens.waitFor(() -> suggestions(tables).contains("screen_later") ? true : null);
		Screens.onEdt(() -> {
			tables.setSelectedItem("screen_later");
			return null;
		});
		// Picking the item in the editor writes it into the operator's table parameter.
		assertEquals("screen_later", frame.getProcess().getOperator("use").getParameterAsString("table"));
	}

	@Test
	void columnParameterListsAColumnAddedOnceSynchronized(@TempDir Path folder) throws Exception {
		sql("DROP TABLE IF EXISTS screen_grow", "CREATE TABLE screen_grow (id INTEGER)");
		// The replacement puts a Rename operator between Use Table and the result. The old
		// connection from use becomes use to rename, and rename's output takes over the original
		// target, the query object port.
		MainFrame frame = Screens.open(folder, PROCESS.replace("screen_fruit", "screen_grow").replace("<connect from_op='use' from_port='query output'",
				"<operator name='rename' class='com.elnoza.operator.database.query.RenameOperator'/>"
						+ "<connect from_op='use' from_port='query output' to_op='rename' to_port='query input'/><connect from_op='rename' from_port='query output'"));
		// The meta data is synchronized first, so that Rename's old_name list already offers id.
		new UpdateDatabaseMetaDataAction(true, "database_extension.synchronize_with_database", (ConnectionProvider) frame.getProcess().getOperator("define"))
				.actionPerformed(new ActionEvent("database_connection", ActionEvent.ACTION_PERFORMED, null));
		JComboBox<?> columns = synchronizedList(frame, "rename", "old_name", "id", "ALTER TABLE screen_grow ADD COLUMN added INTEGER");
		// The column added by ALTER TABLE follows id, as in the table.
		assertEquals(List.of("id", "added"), Screens.onEdt(() -> suggestions(columns)));
	}

	/**
	 * Edits the operator's parameter, waits until its list offers the value, changes the database
	 * by the statement and presses the synchronize action beside the list.
	 *
	 * @return the list
	 */
	private static JComboBox<?> synchronizedList(MainFrame frame, String operator, String parameter, String offered, String statement) throws Exception {
		// Selects the operator and starts editing column 1, the value column, of the parameter's
		// row, then returns the editor that is open.
		Container editor = Screens.onEdt(() -> {
			frame.getProcessView().selectOperator(operator);
			ParameterTable table = frame.getProcessView().getParameterTable();
			table.editCellAt(table.getRow(parameter), 1);
			return (Container) table.getEditorComponent();
		});
		JComboBox<?> list = components(editor, JComboBox.class).get(0);
		// Waiting for the offered value means the list has loaded before the database changes. The
		// change can then only reach the list through the synchronize button.
		Screens.waitFor(() -> suggestions(list).contains(offered) ? true : null);
		// The statement runs on the test thread, outside the event dispatch thread.
		sql(statement);
		Screens.onEdt(() -> {
			Screens.click(editor, "database_extension.synchronize_with_database");
			return null;
		});
		// Returns without waiting for the synchronization to finish; callers poll the list
		// themselves.
		return list;
	}

	/** @return the suggestions the list shows as it opens */
	private static List<Object> suggestions(JComboBox<?> list) {
		// Notifies the popup listeners as if the list were opening, so a list that fills its items
		// on opening does so before they are read.
		list.firePopupMenuWillBecomeVisible();
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getItemCount(); i++) {
			items.add(list.getItemAt(i));
		}
		return items;
	}

	/**
	 * Collects the tab titles in tab order.
	 */
	static List<String> titles(JTabbedPane pane) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pane.getTabCount(); i++) {
			titles.add(pane.getTitleAt(i));
		}
		return titles;
	}

}
