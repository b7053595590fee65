/*
 * Checked exception that carries the UserError of a remote task or check that failed in every
 * attempt, so the caller can report it.
 */
package com.elnoza.tools.files.remote;

import com.solrevex.operator.UserError;

/**
 * Thrown when a task or check on a remote file system failed in every attempt. It carries the
 * error to report to the user.
 */
public class RemoteFileSystemTaskFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final UserError userError;

	public RemoteFileSystemTaskFailedException(UserError userError) {
		// The user error's message becomes this exception's message and the error becomes its
		// cause, so stack traces show both.
		super(userError.getMessage(), userError);
		this.userError = userError;
	}

	/**
	 * @return the error describing the failure
	 */
	public UserError getUserError() {
		return userError;
	}
}
