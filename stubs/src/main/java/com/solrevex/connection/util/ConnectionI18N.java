/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.connection.util;

/**
 * Texts of the connection screens. The stand-in has no message bundles: a text is its key, a
 * prompt its default.
 */
public final class ConnectionI18N {

	private ConnectionI18N() {}

	public static String getParameterPrompt(String type, String group, String parameter, String defaultValue) {
		return defaultValue;
	}

	public static String getConnectionGUILabel(String key, Object... arguments) {
		return key;
	}
}
