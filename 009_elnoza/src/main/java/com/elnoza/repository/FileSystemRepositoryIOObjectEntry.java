/*
 * Reads and writes one repository object as a single Java-serialized file at entryPath. Every
 * class in the stream is checked against ReadObjectOperator.isReadableInside while it is read.
 * Both the meta data and the object class come from a full read of the object, so each of them
 * costs a complete deserialization.
 */
package com.elnoza.repository;

import com.elnoza.operator.io.ReadObjectOperator;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.ProgressListener;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A stored object of a {@link FileSystemRepository}: a file NAME.ioo holding the serialized
 * object.
 */
public class FileSystemRepositoryIOObjectEntry extends AbstractFileSystemRepositoryEntry implements IOObjectEntry {

	public FileSystemRepositoryIOObjectEntry(String name, Path entryPath, FileSystemRepositoryFolder parent, FileSystemRepository repository)
			throws RepositoryException {
		super(name, entryPath, parent, repository);
	}

	@Override
	public IOObject retrieveData(ProgressListener listener) throws RepositoryException {
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(entryPath))) {
			// The filter sees each class before an instance is made. A null serialClass marks a
			// check of depth, array length or reference count with no class attached, and that is
			// left undecided. A class that isReadableInside refuses is REJECTED, so readObject
			// throws an InvalidClassException, which is an IOException and is caught below.
			in.setObjectInputFilter(info -> info.serialClass() == null || ReadObjectOperator.isReadableInside(info.serialClass())
					? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED);
			// A stream whose top object is not an IOObject fails here with a ClassCastException.
			// It is reported as a RepositoryException, like any other read failure.
			return (IOObject) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new RepositoryException("Cannot read " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public MetaData retrieveMetaData() throws RepositoryException {
		// The meta data is built from the fully read object, so each call reads the whole file
		// again.
		return MetaData.forIOObject(retrieveData(null));
	}

	@Override
	public Class<? extends IOObject> getObjectClass() {
		try {
			// Any read failure, a rejected class included, yields IOObject.class instead of an
			// exception, so callers still get a type for a file that cannot be read.
			return retrieveData(null).getClass();
		} catch (RepositoryException e) {
			return IOObject.class;
		}
	}

	@Override
	public void storeData(IOObject data, Operator callingOperator, ProgressListener listener) throws RepositoryException {
		// The check comes before the stream is opened, because Files.newOutputStream truncates an
		// existing file.
		if (isReadOnly()) {
			throw new RepositoryException("Cannot store IOObject in read only repository.");
		}
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(entryPath))) {
			out.writeObject(data);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + getLocation() + ": " + e, e);
		}
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}
}
