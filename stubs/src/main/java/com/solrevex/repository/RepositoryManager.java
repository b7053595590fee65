/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.local.LocalRepository;
import com.solrevex.tools.ParameterService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The repositories known to the host: the local one, a folder named by the setting
 * {@value #SETTING_REPOSITORY} under the name {@value #LOCAL_REPOSITORY_NAME}, and those added by
 * the extensions.
 */
public class RepositoryManager {

	public static final String SETTING_REPOSITORY = "solrevex.repository";
	public static final String LOCAL_REPOSITORY_NAME = "Local";

	private static final RepositoryManager INSTANCE = new RepositoryManager();

	private final List<Repository> repositories = new ArrayList<>();
	private LocalRepository localRepository;

	/** The stand-in has one local user: the accessor is not used. */
	public static RepositoryManager getInstance(RepositoryAccessor accessor) {
		return INSTANCE;
	}

	/** Follows the setting: the local repository is the folder it names at the time of the call. */
	private synchronized void updateLocalRepository() {
		String folder = ParameterService.getParameterValue(SETTING_REPOSITORY);
		File directory = folder == null || folder.isEmpty() ? null : new File(folder).getAbsoluteFile();
		if (localRepository != null && !localRepository.getDirectory().equals(directory)) {
			repositories.remove(localRepository);
			localRepository = null;
		}
		if (localRepository == null && directory != null) {
			directory.mkdirs();
			localRepository = new LocalRepository(LOCAL_REPOSITORY_NAME, directory);
			repositories.add(0, localRepository);
		}
	}

	public synchronized void addRepository(Repository repository) {
		repositories.add(repository);
	}

	public synchronized List<Repository> getRepositories() {
		updateLocalRepository();
		return new ArrayList<>(repositories);
	}

	public Repository getRepository(String name) throws RepositoryException {
		for (Repository repository : getRepositories()) {
			if (repository.getName().equals(name)) {
				return repository;
			}
		}
		throw new RepositoryException("Unknown repository: " + name
				+ (LOCAL_REPOSITORY_NAME.equals(name) ? " (set " + SETTING_REPOSITORY + ")" : ""));
	}

	/**
	 * @return the entry at the path (elements separated by "/") inside the repository, or null
	 */
	public Entry locate(Repository repository, String path, boolean failIfBlocks) throws RepositoryException {
		Entry entry = repository;
		for (String element : path.split("/")) {
			if (element.isEmpty()) {
				continue;
			}
			if (!(entry instanceof Folder)) {
				return null;
			}
			Folder folder = (Folder) entry;
			entry = null;
			for (Folder subfolder : folder.getSubfolders()) {
				if (subfolder.getName().equals(element)) {
					entry = subfolder;
				}
			}
			if (entry == null) {
				for (DataEntry dataEntry : folder.getDataEntries()) {
					if (dataEntry.getName().equals(element)) {
						entry = dataEntry;
					}
				}
			}
			if (entry == null) {
				return null;
			}
		}
		return entry;
	}

	/**
	 * Stores the object at the location, creating missing folders; an object stored there before
	 * is replaced.
	 *
	 * @return the object stored
	 */
	public IOObject store(IOObject object, RepositoryLocation location, Operator callingOperator) throws RepositoryException {
		Folder folder = location.parent().createFoldersRecursively();
		Entry entry = location.locateEntry();
		if (entry instanceof IOObjectEntry) {
			((IOObjectEntry) entry).storeData(object, callingOperator, null);
		} else if (entry != null) {
			throw new RepositoryException("Entry of another kind at " + location);
		} else {
			folder.createIOObjectEntry(location.getName(), object, callingOperator, null);
		}
		return object;
	}
}
