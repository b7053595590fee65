/*
 * Keeps a process as XML text in a plain file, read and written whole as UTF-8, so a stored text
 * reads back unchanged. Storing is refused in a read-only repository and replaces any earlier
 * content. I/O failures become RepositoryExceptions that name the location.
 */
package com.elnoza.repository;

import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A stored process of a {@link FileSystemRepository}: a file NAME.rmp holding the process XML.
 */
public class FileSystemRepositoryProcessEntry extends AbstractFileSystemRepositoryEntry implements ProcessEntry {

	public FileSystemRepositoryProcessEntry(String name, Path entryPath, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		super(name, entryPath, parent, repository);
	}

	@Override
	public String retrieveXML() throws RepositoryException {
		try {
			return new String(Files.readAllBytes(entryPath), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public void storeXML(String xml) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store process in read only repository.");
		}
		try {
			// With no open options, Files.write creates the file or truncates it first, so a
			// shorter process leaves none of the old bytes behind.
			Files.write(entryPath, xml.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
}
