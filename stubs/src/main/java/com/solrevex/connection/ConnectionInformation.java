/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection;

import com.solrevex.tools.config.Configurable;

/**
 * A connection as a connection editor sees it: its configuration (name, type and parameters).
 */
public class ConnectionInformation {

	private final Configurable configuration;

	public ConnectionInformation(Configurable configuration) {
		this.configuration = configuration;
	}

	public Configurable getConfiguration() {
		return configuration;
	}
}
