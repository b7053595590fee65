/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;

import javax.swing.JPanel;

/**
 * The editor of a connection, shown in a dialog of the main window. {@link #applyChanges()}
 * writes the edited values into the connection's configuration.
 */
public abstract class AbstractConnectionGUI extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient Window parent;
	private final transient ConnectionInformation connection;
	private final transient RepositoryLocation location;
	private final boolean editable;

	protected AbstractConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		this.parent = parent;
		this.connection = connection;
		this.location = location;
		this.editable = editable;
	}

	public ConnectionInformation getConnection() {
		return connection;
	}

	public RepositoryLocation getRepositoryLocation() {
		return location;
	}

	public boolean isEditable() {
		return editable;
	}

	/** Writes the edited values into the connection's configuration. */
	public abstract void applyChanges();
}
