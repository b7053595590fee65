/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * A repository: its own top folder, with a name under which locations find it.
 */
public interface Repository extends Folder {

	String getDescription();

	/** @return the entry at that path inside this repository, or null */
	Entry locate(String path) throws RepositoryException;
}
