/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

/** Told when the process shown in the main window is stored or opened. */
public interface ProcessStorageListener {

	void stored(Process process);

	void opened(Process process);
}
