/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.actions;

import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.tools.LogService;

/** Opens a process in the main window. */
public class OpenAction {

	public static void open(RepositoryProcessLocation location, boolean showInfo) {
		try {
			open(location.load(null), showInfo);
		} catch (Exception e) {
			LogService.getRoot().warning("Cannot open " + location + ": " + e.getMessage());
		}
	}

	public static void open(Process process, boolean showInfo) {
		if (SolreVexGUI.getMainFrame() != null) {
			SolreVexGUI.getMainFrame().setProcess(process);
		}
	}
	/** Opens the process at the absolute repository location. */
	public static void open(String location, boolean showInfo) {
		open(new RepositoryProcessLocation(new com.solrevex.repository.RepositoryLocation(location)), showInfo);
	}
}
