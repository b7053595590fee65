/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The content of a file, passed between operators.
import java.io.InputStream;

/**
 * A file handed between operators.
 */
public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	public abstract InputStream openStream() throws OperatorException;

	/** @return a file holding the content: here a temporary copy of the stream */
	public File getFile() throws OperatorException {
		try (InputStream in = openStream()) {
			File file = File.createTempFile("fileobject", null);
			file.deleteOnExit();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			throw new OperatorException("Cannot write file object to a file: " + e.getMessage(), e);
		}
	}

	public abstract long getLength() throws OperatorException;
	/** @return a stream of the file's content */
	public abstract InputStream openStream() throws OperatorException;

	/** @return the file on this machine */
	public abstract File getFile() throws OperatorException;
}
