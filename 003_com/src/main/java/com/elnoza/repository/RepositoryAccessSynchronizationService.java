package com.elnoza.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ProgressListener;

import java.util.HashMap;

/**
 * This class exists to prevent concurrent access on the same location in the repository.
 * 
 * 
 */
public class RepositoryAccessSynchronizationService {

	/**
	 * There is one lock object per absolute location string. No method here ever removes an entry.
	 */
	private static HashMap<String, Object> locationLocks = new HashMap<String, Object>();

	/**
	 * Stores the given data at the desired loation. Creates missing folders.
	 * 
	 * @param ioobject
	 * @param location
	 * @param callingOperator
	 * @param progressListener
	 * @throws RepositoryException
	 */
	public static void store(IOObject ioobject, RepositoryLocation location, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		String locationString = location.getAbsoluteLocation();
		Object lock;
		// The map is guarded by its own monitor only while the lock is looked up or created. The
		// store itself holds just the per-location lock, so different locations can be written in
		// parallel.
		synchronized (locationLocks) {
			lock = locationLocks.get(locationString);
			if (lock == null) {
				lock = new Object();
				locationLocks.put(locationString, lock);
			}
		}
		synchronized (lock) {
			Entry entry = location.locateEntry();
			if (entry == null) {
				RepositoryLocation parentLocation = location.parent();
				if (parentLocation == null) {
					// A location with no entry and no parent cannot be created.
					throw new RepositoryException("Entry '" + location + "' does not exist.");
				}
				Folder parentFolder;
				// Parent lookup and folder creation are serialized on the shared map monitor.
				// createFoldersRecursively uses the same monitor, so two stores into the same
				// missing parent cannot both create it.
				synchronized (locationLocks) {
					Entry parentEntry = parentLocation.locateEntry();
					if (parentEntry != null) {
						if (!(parentEntry instanceof Folder)) {
							throw new RepositoryException("Parent '" + parentLocation + "' of '" + location + "' is not a folder.");
						}
						parentFolder = (Folder) parentEntry;
					} else {
						parentFolder = parentLocation.createFoldersRecursively();
					}
				}
				// now create data file
				String childName = location.getName();

				parentFolder.createIOObjectEntry(childName, ioobject, callingOperator, progressListener);
			} else {
				if (entry instanceof IOObjectEntry) {
					((IOObjectEntry) entry).storeData(ioobject, callingOperator, null);
				} else {
					throw new RepositoryException("Entry '" + location + "' is not a data entry, but " + entry.getType());
				}
			}
		}
	}

	/**
	 * Looks up the entry at the given location while no store into that same location runs.
	 * 
	 * @param location
	 * @return the entry, or null if there is none
	 * @throws RepositoryException
	 */
	public static Entry locateEntry(RepositoryLocation location) throws RepositoryException {
		String locationString = location.getAbsoluteLocation();
		Object lock;
		synchronized (locationLocks) {
			lock = locationLocks.get(locationString);
			if (lock == null) {
				lock = new Object();
				locationLocks.put(locationString, lock);
			}
		}
		synchronized (lock) {
			return location.locateEntry();
		}
	}

	/**
	 * Creates folders recursively. Returns the folders instance even if it already exists.
	 * 
	 * @param folderLocation
	 * @return the folder at the given location
	 * @throws RepositoryException
	 */
	public static Folder createFoldersRecursively(RepositoryLocation folderLocation) throws RepositoryException {
		// The recursive call re-enters this monitor on the same thread. Java monitors are
		// reentrant, so this does not deadlock.
		synchronized (locationLocks) {
			Entry entry = folderLocation.locateEntry();
			if (entry == null) {
				Folder folder = createFoldersRecursively(folderLocation.parent());
				return folder.createFolder(folderLocation.getName());
			} else {
				if (entry instanceof Folder) {
					return (Folder) entry;
				} else {
					throw new RepositoryException(entry.toString() + " is not a folder.");
				}
			}
		}

	}
}
