/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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
		setSource(file.getAbsolutePath());
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return Files.newInputStream(file.toPath());
		} catch (IOException e) {
			throw new OperatorException("Cannot open file " + file + ": " + e.getMessage(), e);
		}
	}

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
		return file.getPath();
	public String toString() {
		return "File " + file;
	}
}
