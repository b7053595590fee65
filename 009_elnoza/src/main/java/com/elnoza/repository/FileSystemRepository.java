/*
 * A repository root backed by a java.nio FileSystem, which is itself the top folder of its own
 * tree. The constructors chain down to the last one: by default, read-only follows the file
 * system's flag and the icon is "cabinet_open.png". The last constructor passes null as parent and
 * repository to the folder constructor, then points the repository field at itself and lists the
 * directory through the inherited refresh. Availability follows whether the file system is still
 * open. The location is the repository name with no path elements, and listeners are kept in a
 * list.
 */
package com.elnoza.repository;

import com.solrevex.repository.Entry;
import com.solrevex.repository.MalformedRepositoryLocationException;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryListener;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.repository.gui.RepositoryConfigurationPanel;

import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FileSystemRepository extends FileSystemRepositoryFolder implements Repository {

	private String description;
	private FileSystem fileSystem;
	private List<RepositoryListener> listeners = new LinkedList<>();
	private String name;
	private boolean isReadOnly = false;
	private String iconName = "cabinet_open.png";

	/**
	 * Read-only is taken from fileSystem.isReadOnly() at construction time, so a later change to
	 * the file system is not reflected.
	 */
	public FileSystemRepository(FileSystem fileSystem, Path entry, String name) throws RepositoryException {
		this(fileSystem, entry, name, fileSystem.isReadOnly());
	}

	public FileSystemRepository(FileSystem fileSystem, Path entry, String name, boolean isReadOnly) throws RepositoryException {
		this(fileSystem, entry, name, "cabinet_open.png", isReadOnly);
	}

	public FileSystemRepository(FileSystem fileSystem, Path entry, String name, String iconName, boolean isReadOnly) throws RepositoryException {
		// this repository is root
		super(name, entry, null, null);
		this.iconName = iconName;
		// The root cannot hand itself to super, so the field is set here instead; refresh passes
		// this field to every child entry it creates, so it must be set before refresh runs.
		this.repository = this;
		this.fileSystem = fileSystem;
		this.name = name;
		this.isReadOnly = isReadOnly;

		// force refresh as the constructor of the super call doesn't do it for the repository
		refresh();

	}

	public Entry locate(String entry) throws RepositoryException {
		// Resolution is delegated to the RepositoryManager instance, with this repository as the
		// base of the lookup.
		return RepositoryManager.getInstance(null).locate(this, entry, false);
	}

	public String getState() {
		// Only an open file system counts as "available"; once it is closed the repository reports
		// "unavailable".
		return fileSystem.isOpen() ? "available" : "unavailable";
	}

	public String getIconName() {
		return iconName;
	}

	@Override
	public RepositoryLocation getLocation() {
		try {
			// The root location is the repository name plus an empty path array; the checked
			// MalformedRepositoryLocationException is rethrown unchecked, so callers need no
			// handler.
			return new RepositoryLocation(getName(), new String[0]);
		} catch (MalformedRepositoryLocationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getDescription() {
		return description;
	}

	public Element createXML(Document doc) {
		return null;
	}

	public boolean shouldSave() {
		return false;
	}

	public void postInstall() {
	}

	public void preRemove() {
	}

	public boolean isConfigurable() {
		return false;
	}

	public RepositoryConfigurationPanel makeConfigurationPanel() {
		return null;
	}

	public void addRepositoryListener(RepositoryListener l) {
		// Listeners are held in a LinkedList; removal deletes the first element equal to the given
		// one.
		listeners.add(l);
	}

	public void removeRepositoryListener(RepositoryListener l) {
		listeners.remove(l);

	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isReadOnly() {
		return isReadOnly;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean supportsConnections() {
		return true;
	}

}
