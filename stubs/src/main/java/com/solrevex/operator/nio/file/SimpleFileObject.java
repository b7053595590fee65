/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the local file system.
 */
public class SimpleFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new OperatorException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public String toString() {
		return "File " + file;
	}
}
