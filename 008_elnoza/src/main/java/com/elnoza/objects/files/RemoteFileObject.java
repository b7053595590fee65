/*
 * A file result backed by a remote file system object. Reading retries failed attempts, waiting
 * between them, and loads the whole content into memory so the caller's stream no longer depends
 * on the connection. A local temporary copy is written from that stream. Copies share the same
 * remote object.
 */
package com.elnoza.objects.files;

import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.vfs2.FileSystemException;

/**
 * A file of a remote file system, passed between operators. Reading it is retried as often as
 * the operator that made it was told to.
 */
public class RemoteFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Being transient, the remote file object is not serialized and is null in a deserialized
	 * instance.
	 */
	private final transient org.apache.commons.vfs2.FileObject vfsFileObject;
	private final String filename;
	private final int retries;
	private final long delay;

	/**
	 * @param vfsFileObject
	 *            the remote file
	 * @param filename
	 *            the name shown for the file
	 * @param retries
	 *            how often a failed read is repeated
	 * @param delay
	 *            the milliseconds to wait before a repeated read
	 */
	public RemoteFileObject(org.apache.commons.vfs2.FileObject vfsFileObject, String filename, int retries, long delay) {
		this.vfsFileObject = vfsFileObject;
		this.filename = filename;
		this.retries = retries;
		this.delay = delay;
		// The friendly URI serves as the source shown in messages and toString.
		setSource(vfsFileObject.getName().getFriendlyURI());
	}

	public org.apache.commons.vfs2.FileObject getVfsFileObject() {
		return vfsFileObject;
	}

	public String getFilename() {
		return filename;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		FileSystemException cause = null;
		// There are retries + 1 attempts in all, with a wait before every attempt but the first.
		// For example, retries = 2 gives three reads and two waits.
		for (int attempt = 0; attempt <= retries; attempt++) {
			if (attempt > 0) {
				RemoteFileSystemOperations.waitBeforeRetry(null, delay);
			}
			// The remote stream is closed here; the caller receives an in-memory stream holding
			// every byte.
			try (InputStream in = vfsFileObject.getContent().getInputStream()) {
				return new ByteArrayInputStream(in.readAllBytes());
			} catch (IOException e) {
				// The last failure is kept as a FileSystemException, so the final error reports it
				// as the cause.
				cause = e instanceof FileSystemException ? (FileSystemException) e : new FileSystemException(e);
			}
		}
		throw new OperatorException("Cannot read remote file " + getSource() + ": " + cause.getMessage(), cause);
	}

	/**
	 * @return a temporary local copy of the remote file
	 */
	@Override
	public File getFile() throws OperatorException {
		// Every call downloads the file again and writes a new temporary file.
		try (InputStream in = openStream()) {
			File file = File.createTempFile("remote_", "_" + filename);
			file.deleteOnExit();
			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file, and copying onto an existing target would fail without it.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch (IOException e) {
			throw new OperatorException("Cannot copy remote file " + getSource() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public IOObject copy() {
		// The copy shares the remote object and retry settings, and gets the annotations added
		// separately.
		RemoteFileObject copy = new RemoteFileObject(vfsFileObject, filename, retries, delay);
		copy.getAnnotations().putAll(getAnnotations());
		return copy;
	}

	@Override
	public String toString() {
		return "Remote file " + getSource();
	}
}
