/*
 * Base of a file system repository entry, which keeps its name, its path on disk, its containing
 * folder and its repository. The location is built from the parent's location plus the name. The
 * read-only state is taken from the repository. Entries compare by name alone.
 */
package com.elnoza.repository;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.nio.file.Path;

/**
 * An entry of a {@link FileSystemRepository}: a file or folder below the repository's root path.
 * Entries sort by name.
 */
public abstract class AbstractFileSystemRepositoryEntry implements DataEntry, Comparable<AbstractFileSystemRepositoryEntry> {

	private final String name;

	/**
	 * The file or folder of this entry
	 */
	protected final Path entryPath;

	/**
	 * The folder holding this entry, null for the repository itself
	 */
	protected final FileSystemRepositoryFolder parent;

	/**
	 * The repository of this entry
	 */
	protected FileSystemRepository repository;

	public AbstractFileSystemRepositoryEntry(String name, Path entryPath, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		this.name = name;
		this.entryPath = entryPath;
		this.parent = parent;
		this.repository = repository;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isReadOnly() {
		// Every entry follows its repository's read-only state; entries have no flag of their own.
		return repository.isReadOnly();
	}

	@Override
	public Folder getContainingFolder() {
		return parent;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			// The location is composed from the parent's: an entry named a in a folder at /data/x
			// has the location /data/x/a.
			return new RepositoryLocation(parent.getLocation(), name);
		} catch (MalformedRepositoryLocationException e) {
			// A malformed location is turned into an unchecked exception, so callers of
			// getLocation need no checked handling.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int compareTo(AbstractFileSystemRepositoryEntry other) {
		// The order is that of String.compareTo, which is case-sensitive: "Zeta" sorts before
		// "alpha".
		return name.compareTo(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
