/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.io.InputStream;

/**
 * A file stored as a blob entry of a repository.
 */
public class RepositoryBlobObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final String location;

	public RepositoryBlobObject(RepositoryLocation location) {
		this.location = location.getAbsoluteLocation();
	}

	public RepositoryLocation getLocation() {
		return new RepositoryLocation(location);
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			Entry entry = getLocation().locateEntry();
			if (!(entry instanceof BlobEntry)) {
				throw new OperatorException("No file at " + location);
			}
			return ((BlobEntry) entry).openInputStream();
		} catch (RepositoryException e) {
			throw new OperatorException("Cannot read " + location + ": " + e.getMessage(), e);
		}
	}

	/** @return a temporary copy of the file's content, named as the entry */
	@Override
	public java.io.File getFile() throws OperatorException {
		try (InputStream in = openStream()) {
			java.io.File folder = java.nio.file.Files.createTempDirectory("blob").toFile();
			folder.deleteOnExit();
			java.io.File file = new java.io.File(folder, getLocation().getName());
			file.deleteOnExit();
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (java.io.IOException e) {
			throw new OperatorException("Cannot copy " + location + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return location;
	}
}
