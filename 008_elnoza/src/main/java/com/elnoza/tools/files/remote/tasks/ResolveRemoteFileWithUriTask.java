/*
 * Task that resolves a remote file from its URI and options, retrying failed resolves with the
 * shared wait, and then runs its checks on the file in order. Resolving and each check have
 * separate retry budgets. The first failure that survives its retries ends the task with
 * RemoteFileSystemTaskFailedException.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Resolves a remote file from its URI and runs the checks on it in order.
 */
public class ResolveRemoteFileWithUriTask extends RemoteFileSystemTask<FileObject> {

	private final String uri;
	private final FileSystemOptions options;
	private final RemoteFileSystemCheck[] checks;

	public ResolveRemoteFileWithUriTask(FileSystemManager manager, String uri, FileSystemOptions options, RemoteFileSystemCheck... checks) {
		super(manager, "resolve_remote_file", uri);
		this.uri = uri;
		this.options = options;
		this.checks = checks;
	}

	@Override
	public FileObject performRemoteTask(Operator operator, long timeBeforePollRetries, int maxRetries)
			throws RemoteFileSystemTaskFailedException, ProcessStoppedException {
		FileObject file = null;
		FileSystemException cause = null;
		// The loop stops at the first resolved file or after maxRetries + 1 attempts; with
		// maxRetries 3, that is at most four resolves and three waits.
		for (int attempt = 0; attempt <= maxRetries && file == null; attempt++) {
			if (attempt > 0) {
				// The wait runs before each repeated resolve, not after the last one, and it
				// throws ProcessStoppedException when the process has been stopped.
				RemoteFileSystemOperations.waitBeforeRetry(operator, timeBeforePollRetries);
			}
			try {
				file = manager.resolveFile(uri, options);
			} catch (FileSystemException e) {
				// Only the latest failure is kept; it becomes the cause of the error reported
				// below.
				cause = e;
			}
		}
		if (file == null) {
			throw new RemoteFileSystemTaskFailedException(new UserError(operator, cause, "toolkit.remote_files.resolve_file", uri,
					cause.getMessage()));
		}
		// Checks run in the given order on the resolved file, and a check that fails in every
		// attempt ends the task before the later checks run.
		for (RemoteFileSystemCheck check : checks) {
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(operator, check, timeBeforePollRetries, maxRetries, file);
		}
		return file;
	}
}
