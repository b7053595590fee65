/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import com.vlsolutions.swing.docking.DockKey;

/** The key of a dockable panel, its title read from the resources by a key. */
public class ResourceDockKey extends DockKey {

	public ResourceDockKey(String resourceKey, boolean closeEnabled) {
		super(resourceKey);
		setCloseEnabled(closeEnabled);
	}
}
