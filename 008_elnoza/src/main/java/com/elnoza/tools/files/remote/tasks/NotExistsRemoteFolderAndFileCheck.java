/*
 * Retried check that passes once no remote file or folder exists at the path. It lets a caller
 * wait for something to disappear.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Passes when no remote file or folder of that path exists.
 */
public class NotExistsRemoteFolderAndFileCheck extends RemoteFileSystemCheck {

	private final String path;

	public NotExistsRemoteFolderAndFileCheck(FileSystemManager manager, String path) {
		super(manager, "not_exists_remote_file", path);
		this.path = path;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// Refreshed attempts see deletions made remotely since the file was resolved.
		return !file.exists();
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		// The cause is null when the entry simply stayed in place.
		return new UserError(operator, cause, "toolkit.remote_files.file_exists", path);
	}
}
