/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository.local;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.Repository;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What all entries share: a file of the folder and the folder holding it. */
abstract class LocalEntry implements Entry {

	final LocalFolder parent;
	final File file;

	LocalEntry(LocalFolder parent, File file) {
		this.parent = parent;
		this.file = file;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public RepositoryLocation getLocation() {
		return new RepositoryLocation(parent.getLocation(), getName());
	}

	@Override
	public Folder getContainingFolder() {
		return parent;
	}

	@Override
	public boolean isReadOnly() {
		return !file.canWrite();
	}

	@Override
	public String toString() {
		return getLocation().toString();
	}
}

/** A directory. */
public class LocalFolder extends LocalEntry implements Folder {

	public static final String PROCESS_SUFFIX = ".process";
	public static final String IOO_SUFFIX = ".ioo";

	LocalFolder(LocalFolder parent, File file) {
		super(parent, file);
	}

	@Override
	public String getType() {
		return Folder.TYPE_NAME;
	}

	private File[] files() throws RepositoryException {
		File[] files = file.listFiles();
		if (files == null) {
			throw new RepositoryException("Cannot read folder " + file);
		}
		Arrays.sort(files);
		return files;
	}

	@Override
	public List<DataEntry> getDataEntries() throws RepositoryException {
		List<DataEntry> entries = new ArrayList<>();
		for (File child : files()) {
			if (child.isFile()) {
				String fileName = child.getName();
				if (fileName.endsWith(PROCESS_SUFFIX)) {
					entries.add(new LocalProcessEntry(this, child));
				} else if (fileName.endsWith(IOO_SUFFIX)) {
					entries.add(new LocalIOObjectEntry(this, child));
				} else {
					entries.add(new LocalBlobEntry(this, child));
				}
			}
		}
		return entries;
	}

	@Override
	public List<Folder> getSubfolders() throws RepositoryException {
		List<Folder> folders = new ArrayList<>();
		for (File child : files()) {
			if (child.isDirectory()) {
				folders.add(new LocalFolder(this, child));
			}
		}
		return folders;
	}

	@Override
	public void refresh() {}

	@Override
	public boolean canRefreshChild(String childName) {
		return true;
	}

	@Override
	public boolean containsEntry(String name) throws RepositoryException {
		for (Folder folder : getSubfolders()) {
			if (folder.getName().equals(name)) {
				return true;
			}
		}
		for (DataEntry entry : getDataEntries()) {
			if (entry.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	private File newChild(String name, String suffix) throws RepositoryException {
		if (name.isEmpty() || name.contains("/") || containsEntry(name)) {
			throw new RepositoryException("Cannot create entry '" + name + "' in " + getLocation());
		}
		return new File(file, name + suffix);
	}

	@Override
	public Folder createFolder(String name) throws RepositoryException {
		File child = newChild(name, "");
		if (!child.mkdir()) {
			throw new RepositoryException("Cannot create folder " + child);
		}
		return new LocalFolder(this, child);
	}

	@Override
	public IOObjectEntry createIOObjectEntry(String name, IOObject ioobject, Operator callingOperator,
			ProgressListener progressListener) throws RepositoryException {
		LocalIOObjectEntry entry = new LocalIOObjectEntry(this, newChild(name, IOO_SUFFIX));
		entry.storeData(ioobject, callingOperator, progressListener);
		return entry;
	}

	@Override
	public ProcessEntry createProcessEntry(String name, String processXML) throws RepositoryException {
		LocalProcessEntry entry = new LocalProcessEntry(this, newChild(name, PROCESS_SUFFIX));
		entry.storeXML(processXML);
		return entry;
	}

	@Override
	public BlobEntry createBlobEntry(String name) throws RepositoryException {
		File child = newChild(name, "");
		try {
			Files.createFile(child.toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot create " + child + ": " + e.getMessage(), e);
		}
		return new LocalBlobEntry(this, child);
	}
}

/** A file NAME.process. */
class LocalProcessEntry extends LocalEntry implements ProcessEntry {

	LocalProcessEntry(LocalFolder parent, File file) {
		super(parent, file);
	}

	@Override
	public String getName() {
		String fileName = file.getName();
		return fileName.substring(0, fileName.length() - LocalFolder.PROCESS_SUFFIX.length());
	}

	@Override
	public String getType() {
		return ProcessEntry.TYPE_NAME;
	}

	@Override
	public String retrieveXML() throws RepositoryException {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void storeXML(String xml) throws RepositoryException {
		try {
			Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}
}

/** A file NAME.ioo holding a serialized object. */
class LocalIOObjectEntry extends LocalEntry implements IOObjectEntry {

	LocalIOObjectEntry(LocalFolder parent, File file) {
		super(parent, file);
	}

	@Override
	public String getName() {
		String fileName = file.getName();
		return fileName.substring(0, fileName.length() - LocalFolder.IOO_SUFFIX.length());
	}

	@Override
	public String getType() {
		return IOObjectEntry.TYPE_NAME;
	}

	@Override
	public IOObject retrieveData(ProgressListener listener) throws RepositoryException {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
			return (IOObject) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public MetaData retrieveMetaData() throws RepositoryException {
		return new MetaData(getObjectClass());
	}

	@Override
	public Class<? extends IOObject> getObjectClass() {
		try {
			return retrieveData(null).getClass();
		} catch (RepositoryException e) {
			return IOObject.class;
		}
	}

	@Override
	public void storeData(IOObject data, Operator callingOperator, ProgressListener listener) throws RepositoryException {
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
			out.writeObject(data);
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}
}

/** Any other file. */
class LocalBlobEntry extends LocalEntry implements BlobEntry {

	LocalBlobEntry(LocalFolder parent, File file) {
		super(parent, file);
	}

	@Override
	public String getType() {
		return BlobEntry.TYPE_NAME;
	}

	@Override
	public InputStream openInputStream() throws RepositoryException {
		try {
			return Files.newInputStream(file.toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public OutputStream openOutputStream(String mimeType) throws RepositoryException {
		try {
			return Files.newOutputStream(file.toPath());
		} catch (IOException e) {
			throw new RepositoryException("Cannot write " + file + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getMimeType() {
		try {
			String type = Files.probeContentType(file.toPath());
			return type == null ? "application/octet-stream" : type;
		} catch (IOException e) {
			return "application/octet-stream";
		}
	}
}
