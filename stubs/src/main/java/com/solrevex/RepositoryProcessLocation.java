/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;

/**
 * A process stored as a process entry of a repository.
 */
public class RepositoryProcessLocation implements ProcessLocation {

	private final RepositoryLocation repositoryLocation;

	public RepositoryProcessLocation(RepositoryLocation location) {
		this.repositoryLocation = location;
	}

	public RepositoryLocation getRepositoryLocation() {
		return repositoryLocation;
	}

	private ProcessEntry getEntry() throws IOException {
		try {
			Entry entry = repositoryLocation.locateEntry();
			if (!(entry instanceof ProcessEntry)) {
				throw new IOException("No process at " + repositoryLocation);
			}
			return (ProcessEntry) entry;
		} catch (RepositoryException e) {
			throw new IOException("Cannot access " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getRawXML() throws IOException {
		try {
			return getEntry().retrieveXML();
		} catch (RepositoryException e) {
			throw new IOException("Cannot read " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	/** @return the process read from the entry, knowing this location */
	@Override
	public Process load(ProgressListener listener) throws IOException, XMLException {
		Process process = new Process(getRawXML());
		process.setProcessLocation(this);
		return process;
	}

	/** Writes the process's XML to the entry, creating it and its folders where missing. */
	@Override
	public void store(Process process, ProgressListener listener) throws IOException {
		try {
			Entry entry = repositoryLocation.locateEntry();
			if (entry instanceof ProcessEntry) {
				((ProcessEntry) entry).storeXML(process.getRootOperator().getXML(false));
			} else {
				repositoryLocation.parent().createFoldersRecursively().createProcessEntry(repositoryLocation.getName(),
						process.getRootOperator().getXML(false));
			}
		} catch (RepositoryException e) {
			throw new IOException("Cannot store " + repositoryLocation + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getShortName() {
		return repositoryLocation.getName();
	}

	@Override
	public String toMenuString() {
		return repositoryLocation.toString();
	}

	@Override
	public String toString() {
		return repositoryLocation.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RepositoryProcessLocation
				&& ((RepositoryProcessLocation) obj).repositoryLocation.equals(repositoryLocation);
	}

	@Override
	public int hashCode() {
		return repositoryLocation.hashCode();
	}
}
