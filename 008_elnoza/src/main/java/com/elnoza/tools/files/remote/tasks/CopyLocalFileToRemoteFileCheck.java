/*
 * Retried check that streams a local file's bytes into the remote file and then confirms, after a
 * refresh, that the remote file exists. Failures of the copy itself are stored in a field instead
 * of being thrown, so the retry loop counts them as failed attempts. createUserError then reports
 * the stored failure.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Writes the content of a local file into the remote file, creating missing parent folders.
 */
public class CopyLocalFileToRemoteFileCheck extends RemoteFileSystemCheck {

	private final com.solrevex.operator.nio.file.FileObject localFile;
	private final String path;
	private Exception failure;

	public CopyLocalFileToRemoteFileCheck(FileSystemManager manager, com.solrevex.operator.nio.file.FileObject localFile, String path) {
		super(manager, "copy_local_file_to_remote", path);
		this.localFile = localFile;
		this.path = path;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// Resources close in reverse order, so the remote output stream is closed before the local
		// input stream. A null file argument cannot work here, because this check needs the
		// resolved remote file.
		try (InputStream in = localFile.openStream(); OutputStream out = file.getContent().getOutputStream()) {
			in.transferTo(out);
		} catch (OperatorException | IOException e) {
			// FileSystemException is an IOException, so errors opening the remote stream land here
			// too and never reach the retry loop's cause. Keeping them in this field is the only
			// way createUserError can still report them.
			failure = e;
			return false;
		}
		// The refresh drops the cached state, so exists reflects the file just written.
		file.refresh();
		return file.exists();
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		// An exception from the retry loop wins over the stored copy failure. When both are null,
		// the message placeholder is empty.
		Exception reason = cause != null ? cause : failure;
		return new UserError(operator, reason, "toolkit.remote_files.write_failed", path, reason == null ? "" : reason.getMessage());
	}
}
