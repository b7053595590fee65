/*
 * Task that runs its checks one after another on an already resolved remote file, each through the
 * retry loop of RemoteFileSystemOperations, and returns that file. The first check that fails in
 * every attempt throws, and the remaining checks do not run.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.elnoza.tools.files.remote.RemoteFileSystemOperations;
import com.elnoza.tools.files.remote.RemoteFileSystemTask;
import com.elnoza.tools.files.remote.RemoteFileSystemTaskFailedException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Runs the checks in order on a remote file that is resolved already.
 */
public class ResolveRemoteFileTask extends RemoteFileSystemTask<FileObject> {

	private final FileObject file;
	private final RemoteFileSystemCheck[] checks;

	public ResolveRemoteFileTask(FileSystemManager manager, FileObject file, RemoteFileSystemCheck... checks) {
		// The description names the file by its friendly URI.
		super(manager, "resolve_remote_file", file.getName().getFriendlyURI());
		this.file = file;
		this.checks = checks;
	}

	@Override
	public FileObject performRemoteTask(Operator operator, long timeBeforePollRetries, int maxRetries)
			throws RemoteFileSystemTaskFailedException, ProcessStoppedException {
		// Each check gets the full delay and retry count of its own, so three checks with two
		// retries may take up to nine attempts.
		for (RemoteFileSystemCheck check : checks) {
			RemoteFileSystemOperations.getInstance().performRemoteFileSystemCheck(operator, check, timeBeforePollRetries, maxRetries, file);
		}
		// The same FileObject is returned, so any state that the checks refreshed stays with the
		// caller.
		return file;
	}
}
