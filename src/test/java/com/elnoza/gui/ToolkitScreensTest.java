/*
 * Drives the main window through the Screens helpers to exercise the toolkit's wizards, result
 * views, operator shifting and connection testing. Before each test, the repository setting is
 * pointed at a fresh temporary folder, and INNER is stored there as //Local/procs/inner so that
 * EXECUTE can link to it. Each test opens a MainFrame on process XML built with op and sequence,
 * then acts on the event dispatch thread through Screens.onEdt. Tests that need the toolkit
 * licence switch it on by reflection through licensed(true). After each test, every window is
 * closed and the licence is switched off again.
 */
package com.elnoza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.cache.CacheEntryKey;
import com.elnoza.cache.CacheManager;
import com.elnoza.gui.viewer.ModelGroupDataViewer;
import com.elnoza.license.LicenseManager;
import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.objects.indexed.IndexedModel;
import com.elnoza.process.DebugProcess;
import com.elnoza.test.RemoteFileServers;
import com.elnoza.test.Screens;
import com.solrevex.gui.ConnectionsView;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.flow.processrendering.model.ProcessRendererModel;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolkit's screens in the main window: the process wizards of Execute Process and Cache, the
 * views of indexed objects and the action shifting operators.
 */
class ToolkitScreensTest {

	/**
	 * JUnit gives each test its own temporary folder, which serves both as the local repository
	 * root and as the folder handed to Screens.open.
	 */
	@TempDir
	Path folder;

	/**
	 * Attributes use single quotes so the result can be concatenated into other XML strings; inner
	 * carries the parameters and, for operator chains, a nested process element.
	 */
	private static String op(String name, String className, String inner) {
		return "<operator name='" + name + "' class='com.elnoza.operator." + className + "'>" + inner + "</operator>";
	}

	/**
	 * count is a String so that it can hold a macro reference such as %{n}, which is resolved when
	 * the process runs.
	 */
	private static String sequence(String name, String count) {
		return op(name, "data.generation.GenerateSequenceDataOperator", "<parameter key='number_of_examples' value='" + count
				+ "'/><parameter key='offset' value='1'/><parameter key='new_attribute' value='x'/>");
	}

	/**
	 * The linked process takes its example count from %{n}, and its own context sets n=3 and
	 * unit=kg; a caller that passes n=2 therefore gets two examples, as the debug test expects.
	 */
	private static final String INNER = "<process>" + sequence("seq", "%{n}")
			+ "<connect from_op='seq' from_port='example set' to_port='result 1'/>"
			+ "<context><macro key='n' value='3'/><macro key='unit' value='kg'/></context></process>";

	/**
	 * Passes only the macro n=2 to the linked process; copy_macros then adds the inner context's
	 * unit=kg while keeping n=2 rather than inner's n=3.
	 */
	private static final String EXECUTE = "<process>" + op("exec", "process.ExecuteProcessOperator",
			"<parameter key='process_location' value='//Local/procs/inner'/><list key='macros'><parameter key='n' value='2'/></list>")
			+ "<connect from_op='exec' from_port='output 1' to_port='result 1'/></process>";

	@BeforeEach
	void repository() throws Exception {
		// Must run before the RepositoryLocation below is created, so that the folders and the
		// process entry land in this test's temporary folder.
		ParameterService.setParameterValue(RepositoryManager.SETTING_REPOSITORY, folder.toString());
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("inner", INNER);
	}

	@AfterEach
	void close() throws Exception {
		Screens.closeAll();
		// Runs even when the test never licensed anything, because removing an entry that is
		// absent leaves the set unchanged; later tests therefore always start unlicensed.
		licensed(false);
	}

	@SuppressWarnings("unchecked")
	private static void licensed(boolean licensed) throws ReflectiveOperationException {
		Field field = LicenseManager.class.getDeclaredField("VALID_AND_MAINTAINED_PRODUCTS");
		field.setAccessible(true);
		Set<String> products = (Set<String>) field.get(null);
		if (licensed) {
			products.add("rmx_toolkit");
		} else {
			products.remove("rmx_toolkit");
		}
	}

	@Test
	void copiesTheMacrosOfTheLinkedProcessAndOpensIt() throws Exception {
		MainFrame frame = Screens.open(folder, EXECUTE);
		Operator exec = frame.getProcess().getOperator("exec");
		Screens.clickWizard(frame, "exec", "copy_macros");
		// The merged list is expected to be n=2 followed by unit=kg, so the existing entry keeps
		// both its value and its position.
		assertEquals("n=2 unit=kg", entries(exec.getParameterList("macros")));
		Screens.clickWizard(frame, "exec", "open_process");
		assertNotNull(frame.getProcess().getOperator("seq"));
		// onEdt hands back the callable's result; selectOperator succeeding shows that
		// open_process replaced the frame's process with the linked one containing seq.
		assertTrue(Screens.onEdt(() -> frame.getProcessView().selectOperator("seq")));
	}

	/**
	 * Joins the entries as key=value pairs separated by single spaces; the separator is chosen by
	 * whether the text is still empty, so there is no leading space. For example,
	 * [[n,2],[unit,kg]] gives "n=2 unit=kg", and an empty list gives "". Only the first two
	 * elements of each array are read.
	 */
	private static String entries(List<String[]> list) {
		StringBuilder text = new StringBuilder();
		for (String[] entry : list) {
			text.append(text.length() == 0 ? "" : " ").append(entry[0]).append('=').append(entry[1]);
		}
		return text.toString();
	}

	@Test
	void debugsTheLinkedProcessWithTheRecordedMacros() throws Exception {
		// The debug_process wizard needs the toolkit licence.
		licensed(true);
		MainFrame frame = Screens.open(folder, EXECUTE);
		Screens.onEdt(() -> {
			frame.getProcessView().run();
			return null;
		});
		// The status is read as soon as run returns, so this assertion relies on run having
		// finished the process before returning.
		assertEquals("Process finished", frame.getProcessView().getStatus().getText());
		Screens.clickWizard(frame, "exec", "debug_process");
		// Polls until the wizard has replaced the frame's process with a DebugProcess.
		DebugProcess debug = Screens.waitFor(() -> frame.getProcess() instanceof DebugProcess ? (DebugProcess) frame.getProcess() : null);
		// Two examples, not the three from inner's own context, show that the debug run used the
		// macro n=2 recorded by the execution.
		assertEquals(2, ((com.solrevex.example.ExampleSet) debug.run().getElementAt(0)).size());
	}

	@Test
	void clearsTheCacheOfTheOperator() throws Exception {
		licensed(true);
		MainFrame frame = Screens.open(folder, "<process>" + op("cache", "cache.CachingOperator", "<parameter key='cache_name' value='c'/>"
				+ "<process>" + sequence("seq", "2") + "<connect from_op='seq' from_port='example set' to_port='output 1'/></process>")
				+ "<connect from_op='cache' from_port='output 1' to_port='result 1'/></process>");
		Screens.onEdt(() -> {
			frame.getProcessView().run();
			return null;
		});
		// The key is built from the same operator, the cache name c and an empty array, so that it
		// addresses the entry the run just stored.
		CacheEntryKey key = new CacheEntryKey(frame.getProcess().getOperator("cache"), "c", new String[0]);
		assertNotNull(CacheManager.retrieve(key));
		// On a caching operator, the configure_operator wizard is expected to drop that operator's
		// cache entry.
		Screens.clickWizard(frame, "cache", "configure_operator");
		assertNull(CacheManager.retrieve(key));
	}

	@Test
	void showsIndexedObjectsAndModelsAndTheObjectOfTheSelectedKey() throws Exception {
		// A null process opens the frame without loading any process.
		MainFrame frame = Screens.open(folder, null);
		// Key arrays hold one slot per index attribute: nominal positions use the string array and
		// numeric positions the double array, while the unused slot is null or 0.
		IndexedIOObjectsCollection index = new IndexedIOObjectsCollection(new String[] { "Region", "Year" },
				new int[] { Ontology.NOMINAL, Ontology.INTEGER });
		index.put(new IndexedIOObjectKey(new String[] { "north", null }, new double[] { 0, 2020 }), new IOObjectCollection<>());
		index.put(new IndexedIOObjectKey(new String[] { "south", null }, new double[] { 0, 2021 }), new IOObjectCollection<>());
		IndexedModel models = new IndexedModel(new String[] { "Region" }, new int[] { Ontology.NOMINAL });
		// The model index has only the Region attribute, so its single key carries one value.
		models.put(new IndexedIOObjectKey(new String[] { "north" }, new double[] { 0 }), new IdentityModel());
		Screens.onEdt(() -> {
			// Index and models go out in one container; the assertions below find the index in
			// renderer view 0 and the models in renderer view 1.
			frame.getResultDisplay().showData(new IOContainer(index, models), "shown");
			return null;
		});
		JTabbedPane modelViews = Screens.waitFor(() -> frame.getResultsView().getRenderersView(1));
		assertEquals("Indexed Model", modelViews.getTitleAt(0));
		// One model key gives one table row.
		assertEquals(1, Screens.components((JSplitPane) modelViews.getComponentAt(0), ModelGroupDataViewer.class).get(0).getRowCount());
		JTabbedPane views = Screens.waitFor(() -> frame.getResultsView().getRenderersView(0));
		assertEquals("Indexed IOObject", views.getTitleAt(0));
		JSplitPane split = (JSplitPane) views.getComponentAt(0);
		ModelGroupDataViewer table = Screens.components(split, ModelGroupDataViewer.class).get(0);
		// Two object keys give two rows, one for north/2020 and one for south/2021.
		assertEquals(2, table.getRowCount());
		Screens.onEdt(() -> {
			// Selecting row 1, the south/2021 key, should put that key's object into the split's
			// right side; the waitFor below polls until a JTabbedPane appears there.
			table.changeSelection(1, 0, false, false);
			return null;
		});
		Screens.waitFor(() -> Screens.components((java.awt.Container) split.getRightComponent(), JTabbedPane.class).isEmpty() ? null : true);
	}

	/** A model returning the examples it is applied to. */
	private static final class IdentityModel extends com.solrevex.operator.ResultObjectAdapter implements com.solrevex.operator.Model {

		private static final long serialVersionUID = 1L;

		@Override
		public com.solrevex.example.ExampleSet apply(com.solrevex.example.ExampleSet exampleSet) {
			return exampleSet;
		}
	}

	@Test
	void shiftsTheOperatorsRightOfTheSelection() throws Exception {
		MainFrame frame = Screens.open(folder, "<process>" + sequence("a", "1") + sequence("b", "1") + sequence("c", "1") + "</process>");
		ProcessRendererModel model = frame.getProcessPanel().getProcessRenderer().getModel();
		Operator b = frame.getProcess().getOperator("b");
		Operator c = frame.getProcess().getOperator("c");
		// c's left edge and b's width are captured before the shift, to compute the expected
		// position afterwards.
		double before = model.getOperatorRect(c).getMinX();
		double width = model.getOperatorRect(b).getWidth();
		Screens.onEdt(() -> {
			frame.getProcessView().selectOperators("b");
			// The button is matched by its untranslated resource key, which the test environment
			// shows as its label.
			Screens.components(frame.getProcessView(), JButton.class).stream()
					.filter(button -> "toolkit.shift_operators".equals(button.getText())).findFirst().get().doClick();
			return null;
		});
		// Selecting b must move c right by b's width plus a fixed 45-unit gap.
		assertEquals(before + width + 45, model.getOperatorRect(c).getMinX());
	}

	@Test
	void testsARemoteFileConnectionAgainstItsServer() throws Exception {
		// The try-with-resources closes the servers even when an assertion fails.
		try (RemoteFileServers servers = new RemoteFileServers(folder)) {
			int closedPort;
			// Binding port 0 on the loopback address yields a free port; closing the socket at
			// once leaves that port with nothing listening, so the "down" FTP connection must
			// fail.
			try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closedPort = socket.getLocalPort();
			}
			RemoteFileServers.define("down", "FTP", "port_ftp", closedPort);
			MainFrame frame = Screens.open(folder, null);
			String[] results = Screens.onEdt(() -> {
				ConnectionsView view = frame.getConnectionsView();
				// Both connections are tested on the event dispatch thread, and the status text is
				// read after each test call, before the next overwrites it.
				view.test(view.getRow("RemoteFileConnection", "ftp"));
				String up = view.getStatus().getText();
				view.test(view.getRow("RemoteFileConnection", "down"));
				return new String[] { up, view.getStatus().getText() };
			});
			assertEquals("SUCCESS: gui.action.toolkit.test_connection.connection_successful.value", results[0]);
			assertTrue(results[1].startsWith("FAILURE: gui.action.toolkit.test_connection.resolve_file.value [ftp://"), results[1]);
		}
	}
}
