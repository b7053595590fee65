/*
 * Retried check that deletes the given remote file or folder and passes only when the deletion
 * happened.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Deletes a remote file or empty folder; fails when there is none.
 */
public class DeleteRemoteFolderCheck extends RemoteFileSystemCheck {

	private final String path;

	public DeleteRemoteFolderCheck(FileSystemManager manager, String path) {
		super(manager, "delete_remote_file", path);
		this.path = path;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// In Commons VFS this returns false when nothing was deleted, for example for a missing
		// file or a folder that still has children. Either case counts as a failed attempt and is
		// retried.
		return file.delete();
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		// The cause is null when no attempt threw; the message placeholder is then empty.
		return new UserError(operator, cause, "toolkit.remote_files.delete_failed", path, cause == null ? "" : cause.getMessage());
	}
}
