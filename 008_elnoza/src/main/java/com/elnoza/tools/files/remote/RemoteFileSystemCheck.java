/*
 * Base of one attempt at a remote file check or action; RemoteFileSystemOperations repeats check
 * until it returns true or the retries run out. A failing attempt either returns false or throws
 * FileSystemException. After the last failed attempt, createUserError turns the last exception
 * into the error to report, or turns null into that error when no attempt threw. The description
 * is taken from the GUI bundle once, when the check is built.
 */
package com.elnoza.tools.files.remote;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.I18N;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * A check or action on one remote file, run by {@link RemoteFileSystemOperations} and repeated
 * until it succeeds or the retries are used up.
 */
public abstract class RemoteFileSystemCheck {

	/**
	 * The filesystem manager which will be used to create filesystem connections for this check
	 */
	protected FileSystemManager manager;

	/**
	 * Stays empty when the GUI bundle has no text for the key.
	 */
	String description = "";

	/**
	 * @param manager
	 * @param key
	 *            selects the description gui.task.&lt;key&gt;.description of the GUI bundle
	 * @param i18nInformation
	 *            the values of the description's placeholders
	 */
	public RemoteFileSystemCheck(FileSystemManager manager, String key, Object... i18nInformation) {
		// The key is placed between "gui.task." and ".description", and the extra arguments fill
		// the placeholders; a null result leaves the description empty.
		String additionalDescription = I18N.getMessageOrNull(I18N.getGUIBundle(), "gui.task." + key + ".description", i18nInformation);
		if (additionalDescription != null) {
			description = additionalDescription;
		}
		// Checks that ignore their file argument and resolve their own files, such as the move
		// check, use this manager.
		this.manager = manager;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Runs the check once on the file.
	 *
	 * @param file
	 *            the resolved remote file, or null for checks that resolve their own files
	 * @return whether the check passed
	 * @throws FileSystemException
	 *             if the remote file system failed
	 */
	public abstract boolean check(FileObject file) throws FileSystemException;

	/**
	 * @return the error to report when the check failed in every attempt
	 */
	public abstract UserError createUserError(Operator operator, Exception cause);
}
