/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connection editors, by the connection type they edit.
 */
public enum ConnectionGUIRegistry {

	INSTANCE;

	private final Map<String, ConnectionGUIProvider> providers = new ConcurrentHashMap<>();

	public void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	/** @return the editor maker of the type, or null */
	public ConnectionGUIProvider getGUIProvider(String type) {
		return providers.get(type);
	}
}
