/*
 * Retried check that empties a remote folder while keeping the folder itself. It passes once the
 * folder has no children left, or at once for a file.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.Selectors;

/**
 * Deletes everything inside a remote folder; a file has nothing inside and passes.
 */
public class DeleteRemoteFolderChildrenCheck extends RemoteFileSystemCheck {

	private final String path;

	public DeleteRemoteFolderChildrenCheck(FileSystemManager manager, String path) {
		super(manager, "delete_remote_children", path);
		this.path = path;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// EXCLUDE_SELF deletes all descendants but not the file itself. The returned count is
		// ignored, and the next line verifies the outcome.
		file.delete(Selectors.EXCLUDE_SELF);
		// Children that are still there, or that appeared after the deletion, make the attempt
		// fail, and the retry loop tries again.
		return !file.isFolder() || file.getChildren().length == 0;
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		return new UserError(operator, cause, "toolkit.remote_files.delete_failed", path, cause == null ? "" : cause.getMessage());
	}
}
