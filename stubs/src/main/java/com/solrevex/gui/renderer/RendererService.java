/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.renderer;

/** Names of the kinds of objects, as shown to the user. */
public class RendererService {

	public static String getName(Class<?> objectClass) {
		return objectClass == null ? "null" : objectClass.getSimpleName();
	}
}
