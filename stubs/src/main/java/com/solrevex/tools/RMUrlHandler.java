/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import java.awt.Desktop;
import java.net.URL;

/** Opens addresses in the desktop's browser. */
public class RMUrlHandler {

	public static void openInBrowser(URL url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(url.toURI());
			} else {
				LogService.getRoot().info("No browser to open " + url);
			}
		} catch (Exception e) {
			LogService.getRoot().warning("Cannot open " + url + ": " + e.getMessage());
		}
	}
}
