/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A file's content held in memory. */
public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(buffer);
	}

	@Override
	public long getLength() {
		return buffer.length;
	}

	@Override
	public String toString() {
		return new String(buffer, StandardCharsets.UTF_8);
	}
}
