/*
 * Repository entry for a stored connection; it only reports the type "connection" and otherwise
 * behaves like the base entry.
 */
package com.elnoza.repository;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;

import java.nio.file.Path;

/**
 * A stored connection of a {@link FileSystemRepository}: a file NAME.conninfo.
 */
public class FileSystemRepositoryConnectionEntry extends AbstractFileSystemRepositoryEntry implements DataEntry {

	/**
	 * This is the type name returned by getType for every connection entry.
	 */
	public static final String TYPE_NAME = "connection";

	public FileSystemRepositoryConnectionEntry(String name, Path entryPath, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		super(name, entryPath, parent, repository);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
}
