/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository.local;

import com.solrevex.repository.Entry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

import java.io.File;

/**
 * A repository in a local folder: folders are folders, NAME.process a process, NAME.ioo a stored
 * object (Java serialization), any other file a blob named by the file's name.
 */
public class LocalRepository extends LocalFolder implements Repository {

	private final String name;

	public LocalRepository(String name, File directory) {
		super(null, directory);
		this.name = name;
	}

	public File getDirectory() {
		return file;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public RepositoryLocation getLocation() {
		return new RepositoryLocation(name, new String[0]);
	}

	@Override
	public String getDescription() {
		return "Local repository in " + file;
	}

	@Override
	public Entry locate(String path) throws RepositoryException {
		return RepositoryManager.getInstance(null).locate(this, path, false);
	}
}
