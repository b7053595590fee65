/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
	public File getFile() throws OperatorException {
		try {
			File file = File.createTempFile("buffered", ".tmp");
			file.deleteOnExit();
			Files.write(file.toPath(), buffer);
			return file;
		} catch (IOException e) {
			throw new OperatorException("Cannot write buffer to a file: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return new String(buffer, StandardCharsets.UTF_8);
	}
}
