/*
 * Holds the retry loop for remote file work. A task is handed its delay and retry count and
 * repeats its own steps. A single check is run on one file up to 1 + retries times, with a stop
 * check and a sleep between attempts. If every attempt fails, the check's UserError is wrapped in
 * RemoteFileSystemTaskFailedException. waitBeforeRetry is public so that tasks can wait the same
 * way in their own loops.
 */
package com.elnoza.tools.files.remote;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

/**
 * Runs tasks and checks on remote file systems, repeating failed attempts after a delay.
 */
public class RemoteFileSystemOperations {

	/**
	 * The single instance is created eagerly and has no state of its own.
	 */
	private static final RemoteFileSystemOperations INSTANCE = new RemoteFileSystemOperations();

	private RemoteFileSystemOperations() {}

	public static RemoteFileSystemOperations getInstance() {
		return INSTANCE;
	}

	/**
	 * Performs the task, which repeats its own failed steps.
	 */
	public <T> T performRemoteFileSystemTask(Operator operator, RemoteFileSystemTask<T> task, long delay, int retries)
			throws RemoteFileSystemTaskFailedException, UserError, OperatorException {
		// The delay and retry count are passed on unchanged, so every step of the task uses the
		// same retry policy.
		return task.performRemoteTask(operator, delay, retries);
	}

	/**
	 * Runs the check on the file until it passes, at most 1 + retries times, waiting delay
	 * milliseconds between the attempts; the file is refreshed before each repeated attempt.
	 *
	 * @throws RemoteFileSystemTaskFailedException
	 *             with the check's error if no attempt passed
	 */
	public void performRemoteFileSystemCheck(Operator operator, RemoteFileSystemCheck check, long delay, int retries, FileObject file)
			throws RemoteFileSystemTaskFailedException, ProcessStoppedException {
		Exception cause = null;
		// With retries 2 there are three attempts and two waits. With a negative count there is no
		// attempt at all, and the error is built with a null cause.
		for (int attempt = 0; attempt <= retries; attempt++) {
			if (attempt > 0) {
				waitBeforeRetry(operator, delay);
			}
			try {
				// The first attempt uses the file as it was handed in. Later attempts refresh it
				// to drop cached state, so the check sees the remote side as it is now. A null
				// file is passed on for checks that resolve their own files.
				if (attempt > 0 && file != null) {
					file.refresh();
				}
				if (check.check(file)) {
					return;
				}
			} catch (FileSystemException e) {
				// Only the latest exception is kept, and a later attempt that merely returns false
				// leaves it in place.
				cause = e;
			}
		}
		throw new RemoteFileSystemTaskFailedException(check.createUserError(operator, cause));
	}

	/**
	 * Waits the delay before the next attempt, stopping when the process is stopped.
	 */
	public static void waitBeforeRetry(Operator operator, long delay) throws ProcessStoppedException {
		// A stopped process ends the waiting with ProcessStoppedException before any sleeping; a
		// null operator skips this check.
		if (operator != null) {
			operator.checkForStop();
		}
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				// The interrupt flag is set again so that callers further up can still see it.
				Thread.currentThread().interrupt();
				throw new ProcessStoppedException(operator);
			}
		}
	}
}
