package com.elnoza.gui.connections;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.DefaultConnectionGUIProvider;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

/**
 * This class extends {@link DefaultConnectionGUIProvider} in order to show the special
 * {@link SQLConnectionGUI}.
 *
 */
public class SQLConnectionGUIProvider extends DefaultConnectionGUIProvider {

	/**
	 * Editing dialogs from this provider use SQLConnectionGUI, which turns category parameters
	 * into drop-down menus. Everything else is inherited.
	 */
	public AbstractConnectionGUI edit(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		return new SQLConnectionGUI(parent, connection, location, editable);
	}

}
