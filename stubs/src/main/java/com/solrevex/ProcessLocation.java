/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.tools.ProgressListener;

import java.io.IOException;

/** Where a process is kept. */
public interface ProcessLocation {

	Process load(ProgressListener listener) throws IOException, XMLException;

	String getRawXML() throws IOException;

	String toMenuString();
}
