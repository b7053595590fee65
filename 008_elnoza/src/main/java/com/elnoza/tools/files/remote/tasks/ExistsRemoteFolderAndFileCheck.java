/*
 * Retried check that passes once the remote file or folder exists. It lets a caller wait for a
 * file to appear.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Passes when the remote file or folder exists.
 */
public class ExistsRemoteFolderAndFileCheck extends RemoteFileSystemCheck {

	private final String path;

	public ExistsRemoteFolderAndFileCheck(FileSystemManager manager, String path) {
		super(manager, "exists_remote_file", path);
		this.path = path;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// On repeated attempts the retry loop has already refreshed the file, so exists reflects
		// the remote side.
		return file.exists();
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		// The cause is null when the file simply never appeared.
		return new UserError(operator, cause, "toolkit.remote_files.file_not_found", path);
	}
}
