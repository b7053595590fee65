/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * Is told of changes to the entries of a repository.
 */
public interface RepositoryListener {

	default void entryAdded(Entry newEntry, Folder parent) {}

	default void entryRemoved(Entry removedEntry, Folder parent, int oldIndex) {}

	default void folderRefreshed(Folder folder) {}
}
