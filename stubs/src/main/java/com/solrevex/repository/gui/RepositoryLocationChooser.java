/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository.gui;

import com.solrevex.repository.RepositoryLocation;

import javax.swing.JOptionPane;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

/** Lets the user choose a location in the repository. */
public class RepositoryLocationChooser {

	/** @return the chosen location, or null where the user cancelled (always, without a window) */
	public static String selectLocation(RepositoryLocation resolveRelativeTo, String initialValue, Component parent,
			boolean allowEntries, boolean allowFolders, boolean forceDisableRelativeResolve, boolean enforceValidRepositoryEntryName,
			boolean onlyWriteableRepositories) {
		return showDialog(parent, initialValue);
	}

	/** @return the chosen entry's location, or null where the user cancelled */
	public static String selectEntry(RepositoryLocation resolveRelativeTo, Component parent) {
		return showDialog(parent, null);
	}

	private static String showDialog(Component parent, String initialValue) {
		if (GraphicsEnvironment.isHeadless()) {
			return null;
		}
		return JOptionPane.showInputDialog(parent, "Repository location", initialValue);
	}
}
