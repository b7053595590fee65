/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui;

import com.solrevex.Process;
import com.solrevex.ProcessStorageListener;
import com.solrevex.gui.processeditor.results.ResultDisplay;
import com.solrevex.tools.LogService;
import com.vlsolutions.swing.docking.Dockable;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import java.util.ArrayList;
import java.util.List;

/**
 * The main window of the host.
 */
public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public MainFrame() {
		super("Solrevex");
		SolreVexGUI.setMainFrame(this);
	}

	// for the web-app builder's panels

	private final List<Dockable> dockables = new ArrayList<>();
	private final List<ProcessStorageListener> processStorageListeners = new ArrayList<>();
	private Process process = new Process();

	public void registerDockable(Dockable dockable) {
		dockables.add(dockable);
	}

	public Process getProcess() {
		return process;
	}

	public void setProcess(Process process) {
		this.process = process;
		for (ProcessStorageListener listener : processStorageListeners) {
			listener.opened(process);
		}
	}

	public void addProcessStorageListener(ProcessStorageListener listener) {
		processStorageListeners.add(listener);
	}

	/** Closes the shown process, showing a new empty one as the host does; @return true */
	public boolean close() {
		setProcess(new Process());
		return true;
	}

	public ResultDisplay getResultDisplay() {
		return (container, statusName) -> {
			LogService.getRoot().info(statusName + ": " + container);
			resultsView.showResults(container);
			if (views.indexOfComponent(resultsView) >= 0) {
				views.setSelectedComponent(resultsView);
			}
		};
	}

	// the stand-in desktop

	private final JTabbedPane views = new JTabbedPane();
	private final ProcessView processView = new ProcessView(this);
	private final ResultsView resultsView = new ResultsView();
	private final ConnectionsView connectionsView = new ConnectionsView(this);

	/**
	 * Lays out the desktop and shows it: a tab for each registered dockable, then the process's
	 * operators with their parameters, its results and the connections.
	 */
	public void showDesktop() {
		for (Dockable dockable : dockables) {
			views.addTab(dockable.getDockKey().getName(), dockable.getComponent());
		}
		views.addTab("Process", processView);
		views.addTab("Results", resultsView);
		views.addTab("Connections", connectionsView);
		addProcessStorageListener(processView);
		processView.opened(process);
		connectionsView.refresh();
		setContentPane(views);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(1000, 700);
		setVisible(true);
	}

	public JTabbedPane getViews() {
		return views;
	}

	public ProcessView getProcessView() {
		return processView;
	}

	public ResultsView getResultsView() {
		return resultsView;
	}

	public ConnectionsView getConnectionsView() {
		return connectionsView;
	}

	// for the toolkit's process wizards and actions

	private final com.solrevex.gui.processeditor.ProcessPanel processPanel = new com.solrevex.gui.processeditor.ProcessPanel();

	public com.solrevex.gui.processeditor.ProcessPanel getProcessPanel() {
		return processPanel;
	}

	/** Shows the process in place of the one shown. */
	public void setOpenedProcess(Process process) {
		setProcess(process);
	}

	/** Tells the user that the XML of the process at the location cannot be read. */
	public void handleBrokenProxessXML(com.solrevex.ProcessLocation location, String xml, Exception error) {
		LogService.getRoot().warning("Cannot read the process at " + location + ": " + error.getMessage());
	}
}
