/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

import com.solrevex.operator.UserError;
import com.solrevex.operator.Operator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A place in a repository, written //REPOSITORY/folder/.../name.
 */
public class RepositoryLocation {

	public static final String REPOSITORY_PREFIX = "//";
	public static final char SEPARATOR = '/';

	private final String repositoryName;
	private final String[] path;

	/**
	 * @param absoluteLocation
	 *            //REPOSITORY/path
	 * @throws MalformedRepositoryLocationException
	 *             where the text is not an absolute location
	 */
	public RepositoryLocation(String absoluteLocation) throws MalformedRepositoryLocationException {
		if (absoluteLocation == null || !absoluteLocation.startsWith(REPOSITORY_PREFIX)) {
			throw new MalformedRepositoryLocationException("Not an absolute repository location: " + absoluteLocation);
		}
		String rest = absoluteLocation.substring(REPOSITORY_PREFIX.length());
		int slash = rest.indexOf(SEPARATOR);
		this.repositoryName = slash < 0 ? rest : rest.substring(0, slash);
		if (repositoryName.isEmpty()) {
			throw new MalformedRepositoryLocationException("No repository named in: " + absoluteLocation);
		}
		this.path = resolve(new String[0], slash < 0 ? "" : rest.substring(slash + 1));
	}

	public RepositoryLocation(String repositoryName, String[] path) throws MalformedRepositoryLocationException {
		this.repositoryName = repositoryName;
		this.path = path.clone();
	}

	/**
	 * @param childName
	 *            a name or a path relative to the parent folder (with ".." for its parent), or an
	 *            absolute location
	 */
	public RepositoryLocation(RepositoryLocation parent, String childName) throws MalformedRepositoryLocationException {
		if (childName.startsWith(REPOSITORY_PREFIX)) {
			RepositoryLocation absolute = new RepositoryLocation(childName);
			this.repositoryName = absolute.repositoryName;
			this.path = absolute.path;
		} else {
			this.repositoryName = parent.repositoryName;
			this.path = resolve(childName.startsWith("/") ? new String[0] : parent.path, childName);
		}
	}

	private static String[] resolve(String[] base, String relative) {
		List<String> elements = new ArrayList<>(Arrays.asList(base));
		for (String element : relative.split("/")) {
			if (element.isEmpty() || ".".equals(element)) {
				continue;
			}
			if ("..".equals(element)) {
				if (elements.isEmpty()) {
					throw new MalformedRepositoryLocationException("Path leaves the repository: " + relative);
				}
				elements.remove(elements.size() - 1);
			} else {
				elements.add(element);
			}
		}
		return elements.toArray(new String[0]);
	}

	/** @return the last element of the path; the repository name for its root */
	public String getName() {
		return path.length == 0 ? repositoryName : path[path.length - 1];
	}

	/** @return the path inside the repository, starting with "/" */
	public String getPath() {
		return "/" + String.join("/", path);
	}

	public String getAbsoluteLocation() {
		return REPOSITORY_PREFIX + repositoryName + getPath();
	}

	/** @return the location of the folder holding this one, or null for a repository's root */
	public RepositoryLocation parent() {
		if (path.length == 0) {
			return null;
		}
		return new RepositoryLocation(repositoryName, Arrays.copyOf(path, path.length - 1));
	}

	public RepositoryAccessor getAccessor() {
		return null;
	}

	public Repository getRepository() throws RepositoryException {
		return RepositoryManager.getInstance(null).getRepository(repositoryName);
	}

	/** @return the entry at this location, or null where there is none */
	public Entry locateEntry() throws RepositoryException {
		return RepositoryManager.getInstance(null).locate(getRepository(), getPath(), false);
	}

	/** Creates the folders of this location that are missing. */
	public Folder createFoldersRecursively() throws RepositoryException {
		Folder folder = getRepository();
		for (String element : path) {
			Folder next = null;
			for (Folder subfolder : folder.getSubfolders()) {
				if (subfolder.getName().equals(element)) {
					next = subfolder;
				}
			}
			if (next == null) {
				if (folder.containsEntry(element)) {
					throw new RepositoryException("Not a folder: " + element + " in " + folder.getLocation());
				}
				next = folder.createFolder(element);
			}
			folder = next;
		}
		return folder;
	}

	@Override
	public String toString() {
		return getAbsoluteLocation();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RepositoryLocation && ((RepositoryLocation) obj).getAbsoluteLocation().equals(getAbsoluteLocation());
	}

	@Override
	public int hashCode() {
		return getAbsoluteLocation().hashCode();
	}

	/** @return whether the text is an absolute location (//REPOSITORY/path) */
	public static boolean isAbsolute(String location) {
		return location != null && location.startsWith(REPOSITORY_PREFIX);
	}

	/**
	 * @return the location the text names: absolute as it is, else relative to the folder of the
	 *         operator's process
	 * @throws UserError
	 *             where a relative location has no stored process to resolve against
	 */
	public static RepositoryLocation getRepositoryLocation(String location, Operator operator) throws UserError {
		if (isAbsolute(location)) {
			return new RepositoryLocation(location);
		}
		RepositoryLocation processLocation = operator == null || operator.getProcess() == null ? null
				: operator.getProcess().getRepositoryLocation();
		if (processLocation == null) {
			throw new UserError(operator, 320, location);
		}
		return new RepositoryLocation(processLocation.parent(), location);
	}
}
