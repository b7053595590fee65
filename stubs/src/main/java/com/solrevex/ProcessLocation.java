/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.tools.ProgressListener;

import java.io.IOException;

/**
 * Where a process is stored.
 */
public interface ProcessLocation {

	Process load(ProgressListener listener) throws IOException, XMLException;

	String getRawXML() throws IOException;

	void store(Process process, ProgressListener listener) throws IOException;

	String getShortName();

	String toMenuString();
}
