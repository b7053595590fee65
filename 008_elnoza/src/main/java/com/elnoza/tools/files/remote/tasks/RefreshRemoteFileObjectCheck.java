/*
 * Check that refreshes a remote file's cached state and always passes unless the refresh throws.
 * It remembers the file's URI so that an error can name it.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Drops the cached state of a remote file, so the following checks see the remote file system as
 * it is now.
 */
public class RefreshRemoteFileObjectCheck extends RemoteFileSystemCheck {

	/**
	 * Empty until check has run, because the description has no placeholder values.
	 */
	private String path = "";

	public RefreshRemoteFileObjectCheck(FileSystemManager manager) {
		super(manager, "refresh_remote_file");
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// Recorded before the refresh, so that a throwing refresh still yields an error naming the
		// file.
		path = file.getName().getFriendlyURI();
		file.refresh();
		// Only a FileSystemException from the refresh makes the attempt fail and be retried.
		return true;
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		return new UserError(operator, cause, "toolkit.remote_files.resolve_file", path, cause == null ? "" : cause.getMessage());
	}
}
