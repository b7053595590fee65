/*
 * Mirrors one directory of the repository as a folder, holding entry objects for its files and
 * subdirectories. refresh scans the directory and picks an entry type for each file by its
 * extension. It recurses into subdirectories, sorts both lists and publishes unmodifiable views,
 * which the getters return. The create methods make the file or directory on disk first, then add
 * the new entry to the live lists and re-sort them. Because the views wrap those lists, new
 * entries show up without another scan.
 */
package com.elnoza.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileSystemRepositoryFolder extends AbstractFileSystemRepositoryEntry implements Folder {

	private final List<AbstractFileSystemRepositoryEntry> dataEntries = new ArrayList<>();
	private final List<FileSystemRepositoryFolder> folderEntries = new ArrayList<>();
	/**
	 * Until refresh assigns the views, the getters return these empty lists.
	 */
	private List<Folder> unmodifiableFolder = Collections.emptyList();
	private List<DataEntry> unmodifiableEntries = Collections.emptyList();

	public FileSystemRepositoryFolder(String name, Path path, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		super(name, path, parent, repository);
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		return unmodifiableEntries;
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		return unmodifiableFolder;
	}

	public void refresh() throws RepositoryException {
		// Clearing and rebuilding happen under this folder's monitor, so two refreshes of the same
		// folder cannot interleave their additions.
		synchronized (this) {
			dataEntries.clear();
			folderEntries.clear();

			try (DirectoryStream<Path> stream = Files.newDirectoryStream(entryPath)) {
				Iterator<Path> iterator = stream.iterator();
				while (iterator.hasNext()) {
					Path child = iterator.next();
					if (Files.isDirectory(child)) {
						// Subdirectories become folders named after their file name with any "/"
						// removed, and each is refreshed at once, so one call lists the whole tree
						// below.
						FileSystemRepositoryFolder folder = new FileSystemRepositoryFolder(child.getFileName().toString().replace("/", ""), child, this,
								repository);
						folderEntries.add(folder);
						folder.refresh();
					} else {
						String childName = child.getFileName().toString();
						// The extension picks the entry type and is cut off the name: "sales.ioo"
						// gives IOObject entry "sales" (length minus 4), "p.rmp" gives process
						// "p", and "x.blob" gives blob "x" (minus 5). .properties and .ioo_md
						// files get no entry, and any other file becomes a blob entry under its
						// full name.
						if (childName.endsWith(".ioo")) {
							dataEntries.add(new FileSystemRepositoryIOObjectEntry(childName.substring(0, childName.length() - 4), child, this,
									repository));
						} else if (childName.endsWith(".rmp")) {
							dataEntries.add(new FileSystemRepositoryProcessEntry(childName.substring(0, childName.length() - 4), child, this,
									repository));
						} else if (childName.endsWith(".properties") || childName.endsWith(".ioo_md")) {
							// ignore
						} else if (childName.endsWith(".blob")) {
							dataEntries.add(new FileSystemRepositoryBlobEntry(childName.substring(0, childName.length() - 5), child, this, repository));
						} else if (childName.endsWith(".conninfo")) {
							// The suffix is cut by its own length (9), so "db.conninfo" gives the
							// connection entry "db".
							dataEntries.add(new FileSystemRepositoryConnectionEntry(childName.substring(0, childName.length() - ".conninfo".length()),
									child, this, repository));
						} else {
							// simply add to repository
							dataEntries.add(new FileSystemRepositoryBlobEntry(childName, child, this, repository));
						}
					}
				}

			} catch (IOException e) {
				// If the directory cannot be read, only a stack trace is printed; whatever was
				// collected so far is still sorted and published below.
				e.printStackTrace();
			}

			Collections.sort(dataEntries);
			Collections.sort(folderEntries);
			// These are views over the live lists, not copies, so later adds by the create methods
			// and removals by delete show through.
			unmodifiableEntries = Collections.unmodifiableList(dataEntries);
			unmodifiableFolder = Collections.unmodifiableList(folderEntries);
		}

	}

	public boolean containsFolder(String folderName) throws RepositoryException {
		// Names must match exactly (case-sensitive) against the published subfolder view.
		return getSubfolders().stream().anyMatch(folder -> folder.getName().equals(folderName));

	}

	public boolean containsData(String dataName, Class<? extends DataEntry> expectedDataType) throws RepositoryException {
		return getDataEntries().stream().anyMatch(dataEntry -> dataEntry.getName().equals(dataName));
	}

	public boolean containsEntry(String name) throws RepositoryException {
		// Reads the backing lists directly: data entries first, then subfolders.
		if (dataEntries.stream().anyMatch(entry -> entry.getName().equals(name))) {
			return true;
		}

		return folderEntries.stream().anyMatch(entry -> entry.getName().equals(name));
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {

		// The read-only check runs before anything on disk is touched.
		if (isReadOnly()) {
			throw new RepositoryException("Cannot create folder in read only repository.");
		}

		try {
			// Files.createDirectory throws an IOException if the name already exists, which is
			// rethrown as RepositoryException before any entry is added.
			Path newFolder = Files.createDirectory(entryPath.resolve(name));
			FileSystemRepositoryFolder folder = new FileSystemRepositoryFolder(name, newFolder, this, repository);
			// lists the new folder's (empty) content, so entries created in it are seen
			folder.refresh();
			folderEntries.add(folder);
			Collections.sort(folderEntries);
			return folder;
		} catch (IOException e) {
			throw new RepositoryException("Error creating folder.", e);
		}
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator, ProgressListener progressListener)
			throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store IOObject in read only repository.");
		}

		try {
			// The empty "<name>.ioo" file is created and listed first; storeData then writes the
			// object into it.
			Path newChild = Files.createFile(entryPath.resolve(name + ".ioo"));
			FileSystemRepositoryIOObjectEntry newEntry = new FileSystemRepositoryIOObjectEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			newEntry.storeData(ioobject, callingOperator, progressListener);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error storing IOObject.", e);
		}
	}

	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store process in read only repository.");
		}

		try {
			// Same sequence as for IOObjects: the ".rmp" file is created, the entry is listed and
			// sorted, then storeXML writes the process XML.
			Path newChild = Files.createFile(entryPath.resolve(name + ".rmp"));
			FileSystemRepositoryProcessEntry newEntry = new FileSystemRepositoryProcessEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			newEntry.storeXML(processXML);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error storing process.", e);
		}
	}

	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store blob entry in read only repository.");
		}

		try {
			// The blob file is created empty; content is written later through the returned entry.
			Path newChild = Files.createFile(entryPath.resolve(name + ".blob"));
			FileSystemRepositoryBlobEntry newEntry = new FileSystemRepositoryBlobEntry(name, newChild, this, repository);
			dataEntries.add(newEntry);
			Collections.sort(dataEntries);
			return newEntry;
		} catch (IOException e) {
			throw new RepositoryException("Error creating blob entry.", e);
		}
	}

	/**
	 * A child can be refreshed only while it is currently listed under that name; canRefreshChild,
	 * by contrast, returns true for any name.
	 */
	public boolean canRefreshChildFolder(String folderName) throws RepositoryException {
		return containsFolder(folderName);
	}

	public boolean canRefreshChildData(String dataName) throws RepositoryException {
		return containsData(dataName, null);
	}

	public boolean canRefreshChild(String childName) throws RepositoryException {
		return true;
	}

	public Path getPath() {
		return entryPath;
	}

	@Override
	public String getType() {
		return "folder";
	}

	/**
	 * Removes the entry from the in-memory lists only; it is tried against both lists, so it works
	 * for data entries and subfolders alike.
	 */
	public void delete(AbstractFileSystemRepositoryEntry entry) {
		dataEntries.remove(entry);
		folderEntries.remove(entry);
	}

}
