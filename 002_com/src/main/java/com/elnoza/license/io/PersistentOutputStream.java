/*
 * Forwards every byte to a wrapped stream. close, inherited from OutputStream, does nothing, so
 * writers that close this stream leave the wrapped one usable.
 */
package com.elnoza.license.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes written bytes on to another stream, which stays open when this stream is closed; only
 * {@link #closeFinal()} closes it.
 */
public class PersistentOutputStream extends OutputStream {

	private final OutputStream stream;

	/**
	 * Writes to the given stream.
	 */
	public PersistentOutputStream(final OutputStream stream) {
		this.stream = stream;
	}

	@Override
	public void write(final int b) throws IOException {
		// Only single-byte write is overridden; the inherited array writes call it once per byte.
		stream.write(b);
	}

	/**
	 * Flushes and closes the underlying stream.
	 */
	public void closeFinal() throws IOException {
		stream.flush();
		stream.close();
	}

}
