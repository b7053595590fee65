/*
 * Retried check that moves a remote file or folder into a destination folder. It resolves both
 * ends itself from their URIs and options, so it needs no file argument. Each attempt checks that
 * the source exists and whether an entry of the same name blocks the move. The reason for a failed
 * attempt is kept in errorKey, and the moved file is kept for getResultingFile.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;

/**
 * Moves a remote file or folder into a destination folder, on the same or another remote file
 * system. An entry of the same name in the destination is replaced only with overwrite.
 */
public class MoveRemoteFileCheck extends RemoteFileSystemCheck {

	private final String sourceUri;
	private final String destinationUri;
	private final FileSystemOptions sourceOptions;
	private final FileSystemOptions destinationOptions;
	private final boolean overwrite;
	private FileObject resultingFile;
	/**
	 * Each failing attempt overwrites this key, so the error reports the reason from the last
	 * attempt that returned false.
	 */
	private String errorKey = "toolkit.remote_files.move_failed";

	public MoveRemoteFileCheck(FileSystemManager manager, String sourceUri, String destinationUri, FileSystemOptions sourceOptions,
			FileSystemOptions destinationOptions, boolean overwrite) {
		super(manager, "move_remote_file", sourceUri, destinationUri);
		this.sourceUri = sourceUri;
		this.destinationUri = destinationUri;
		this.sourceOptions = sourceOptions;
		this.destinationOptions = destinationOptions;
		this.overwrite = overwrite;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// The source is resolved again on every attempt and refreshed at once, so a retry sees the
		// current remote state and not a cached one.
		FileObject source = manager.resolveFile(sourceUri, sourceOptions);
		source.refresh();
		if (!source.exists()) {
			errorKey = "toolkit.remote_files.file_not_found";
			return false;
		}
		FileObject destination = manager.resolveFile(destinationUri, destinationOptions).resolveFile(source.getName().getBaseName());
		destination.refresh();
		// Without overwrite, an existing target fails the attempt, and it is retried in case the
		// entry goes away.
		if (destination.exists() && !overwrite) {
			errorKey = "toolkit.remote_files.file_exists";
			return false;
		}
		source.moveTo(destination);
		// Set only when the move went through; until then getResultingFile returns null.
		resultingFile = destination;
		return true;
	}

	/**
	 * @return the moved file at its new place, after the check passed
	 */
	public FileObject getResultingFile() {
		return resultingFile;
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		if (cause != null) {
			// When any attempt threw, the error reports both URIs and the exception's message.
			return new UserError(operator, cause, "toolkit.remote_files.move_failed", sourceUri, destinationUri, cause.getMessage());
		}
		// A blocked target names the destination URI, while a missing source or an unexpected
		// failure names the source URI.
		return new UserError(operator, errorKey, errorKey.endsWith("file_exists") ? destinationUri : sourceUri);
	}
}
