/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.tools.ProgressListener;

import java.util.List;

/**
 * A folder of a repository, holding data entries and subfolders.
 */
public interface Folder extends Entry {

	String TYPE_NAME = "folder";

	List<DataEntry> getDataEntries() throws RepositoryException;

	List<Folder> getSubfolders() throws RepositoryException;

	void refresh() throws RepositoryException;

	boolean containsEntry(String name) throws RepositoryException;

	Folder createFolder(String name) throws RepositoryException;

	IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException;

	ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException;

	BlobEntry createBlobEntry(String name) throws RepositoryException;

	boolean canRefreshChild(String childName) throws RepositoryException;
}
