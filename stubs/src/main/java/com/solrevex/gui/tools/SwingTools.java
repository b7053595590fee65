/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import com.solrevex.tools.LogService;

import java.util.Arrays;

/**
 * Messages to the user; the stand-in writes them to the log (its message bundle is not written:
 * a message is its key and its arguments).
 */
public class SwingTools {

	public static void showSimpleErrorMessage(String key, Object... arguments) {
		LogService.getRoot().warning(key + " " + Arrays.toString(arguments));
	}

	public static void showSimpleErrorMessage(String key, Throwable error, Object... arguments) {
		LogService.getRoot().warning(key + " " + Arrays.toString(arguments) + ": " + error);
	}
}
