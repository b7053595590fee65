package com.elnoza.operator.process;

import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.gui.renderer.IndexedIOObjectsCollectionRenderer;
import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.process.DebugProcess;
import com.elnoza.test.Screens;
import com.elnoza.test.Toolkit;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.ExampleSet;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Ontology;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The buttons of the process operators and the views of indexed objects, in the main window.
 */
class ProcessWizardsTest {

	@TempDir
	Path folder;

	private static final String EXECUTE = "<process>" + op("exec", "process.ExecuteProcessOperator",
			param("process_location", "//Local/procs/inner") + "<list key='macros'><parameter key='start' value='10'/></list>")
			+ connect("exec", "output 1", "", "result 1") + "</process>";

	@BeforeEach
	void storeInnerProcess() throws Exception {
		Toolkit.repository(folder);
		String inner = "<process>" + sequence("seq", "%{n}", "%{start}", "x") + connect("seq", "example set", "", "result 1")
				+ "<context><macro key='n' value='2'/><macro key='start' value='0'/></context></process>";
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("inner", inner);
	}

	@AfterEach
	void unlicensed() throws Exception {
		Toolkit.licensed(false);
	}

	@Test
	void copiesTheMacrosOfTheLinkedProcessKeepingThoseSet() throws Exception {
		Launcher.startPlugins();
		Operator exec = new Process(EXECUTE).getOperator("exec");
		new MacroCopyWizard().createConfigurationWizard(null, exec);
		List<String[]> macros = exec.getParameterList("macros");
		assertEquals(2, macros.size());
		assertEquals("start=10 n=2", macros.get(0)[0] + "=" + macros.get(0)[1] + " " + macros.get(1)[0] + "=" + macros.get(1)[1]);
	}

	@Test
	void opensTheLinkedProcessAndDebugsItWithTheLastInputsAndMacros() throws Exception {
		MainFrame frame = Screens.open(folder, null);
		Toolkit.licensed(true);
		Process outer = new Process(EXECUTE);
		ExecuteProcessOperator exec = (ExecuteProcessOperator) outer.getOperator("exec");

		// no run yet: nothing to debug, the user is told so
		Screens.later(() -> new DebugProcessWizard().createConfigurationWizard(null, exec));
		JDialog message = Screens.waitForWindow(JDialog.class);
		Screens.onEdt(() -> {
			message.dispose();
			return null;
		});
		assertNull(Screens.onEdt(frame::getProcess));

		new OpenProcessWizard().createConfigurationWizard(null, exec);
		assertEquals("//Local/procs/inner", Screens.onEdt(() -> frame.getProcess().getRepositoryLocation().toString()));

		assertEquals(List.of("10", "11"), column((ExampleSet) outer.run(new IOContainer()).getElementAt(0), "x"));
		new DebugProcessWizard().createConfigurationWizard(null, exec);
		Process debug = Screens.onEdt(frame::getProcess);
		assertTrue(debug instanceof DebugProcess);
		assertEquals(new RepositoryProcessLocation(new RepositoryLocation("//Local/procs/inner")), debug.getProcessLocation());
		// the macros of the last run override those of the process's context
		assertEquals(List.of("10", "11"), column((ExampleSet) debug.run(new IOContainer()).getElementAt(0), "x"));
	}

	@Test
	void showsAnIndexedCollectionAsATableOfItsKeys() throws Exception {
		Screens.open(folder, null);
		IndexedIOObjectsCollection index = new IndexedIOObjectsCollection(new String[] { "Region" }, new int[] { Ontology.NOMINAL });
		index.put(new IndexedIOObjectKey(new String[] { "north" }, new double[] { 0 }), new IOObjectCollection<>());
		index.put(new IndexedIOObjectKey(new String[] { "south" }, new double[] { 0 }), new IOObjectCollection<>());
		IndexedIOObjectsCollectionRenderer renderer = (IndexedIOObjectsCollectionRenderer) RendererService.getRenderers(index).get(0);
		JSplitPane view = (JSplitPane) renderer.getVisualizationComponent(index, new IOContainer());
		JTable keys = (JTable) ((javax.swing.JScrollPane) view.getLeftComponent()).getViewport().getView();
		assertEquals(2, keys.getRowCount());
		assertEquals("south", keys.getValueAt(1, 0));
	}
}
