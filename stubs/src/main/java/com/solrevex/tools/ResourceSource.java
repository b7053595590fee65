/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/** A class loader the host reads resources (icons, texts) from. */
public class ResourceSource {


	public ResourceSource(ClassLoader loader) {
	}
}
