/*
 * Repository entry for a plain file that streams its bytes directly from and to its path on disk.
 * The MIME type is guessed from the file name, and failures are reported as RepositoryException
 * with the entry's location.
 */
package com.elnoza.repository;

import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file of a {@link FileSystemRepository} that is no object, process or connection.
 */
public class FileSystemRepositoryBlobEntry extends AbstractFileSystemRepositoryEntry implements BlobEntry {

	public FileSystemRepositoryBlobEntry(String name, Path entryPath, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		super(name, entryPath, parent, repository);
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			// The stream is returned open, so the caller must close it.
			return Files.newInputStream(entryPath);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		// The repository's read-only state is checked before the file is touched.
		if (isReadOnly()) {
			throw new RepositoryException("Cannot write blob in read only repository.");
		}
		try {
			// With no options, Files.newOutputStream creates the file or truncates an existing
			// one.
			return Files.newOutputStream(entryPath);
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public String getMimeType() {
		// The type is guessed from the name's extension, so "notes.txt" gives text/plain, while an
		// unknown extension falls back to application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(getName());
		return type == null ? "application/octet-stream" : type;
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
}
