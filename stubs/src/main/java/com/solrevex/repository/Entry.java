/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * An entry of a repository: a folder or a data entry.
 */
public interface Entry {

	String getName();

	/** @return the kind of entry, e.g. "folder", "data", "process", "blob" */
	String getType();

	RepositoryLocation getLocation();

	Folder getContainingFolder();

	boolean isReadOnly();
}
