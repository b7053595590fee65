/*
 * Retried check that hands an existing remote file to an output port wrapped as a
 * RemoteFileObject. It remembers the file's URI on each attempt so that the not-found error can
 * name it.
 */
package com.elnoza.tools.files.remote.tasks;

import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.tools.files.remote.RemoteFileSystemCheck;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;

/**
 * Delivers the remote file, which must exist, as {@link RemoteFileObject} to the port.
 */
public class DeliverRemoteFileObjectToOutputport extends RemoteFileSystemCheck {

	private final OutputPort port;
	/**
	 * Stays empty until check has run once, because the constructor gives the description no
	 * placeholder values.
	 */
	private String path = "";

	public DeliverRemoteFileObjectToOutputport(FileSystemManager manager, OutputPort port) {
		super(manager, "deliver_remote_file");
		this.port = port;
	}

	@Override
	public boolean check(FileObject file) throws FileSystemException {
		// Recorded before the existence test, so the error after failed attempts names the file
		// that was looked for.
		path = file.getName().getFriendlyURI();
		if (!file.exists()) {
			return false;
		}
		// Delivery happens only on the passing attempt, so the port receives the file at most once
		// per run of this check.
		port.deliver(new RemoteFileObject(file, file.getName().getBaseName(), 0, 0));
		return true;
	}

	@Override
	public UserError createUserError(Operator operator, Exception cause) {
		return new UserError(operator, cause, "toolkit.remote_files.file_not_found", path);
	}
}
