/*
 * Returns the Commons VFS file system manager that the remote file operations use; the class
 * cannot be instantiated.
 */
package com.elnoza.vfs2.impl;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;

/**
 * Hands out the file system manager of the remote file operators, with the ftp, ftps and sftp
 * providers.
 */
public class AdvancedVFS {

	private AdvancedVFS() {}

	/**
	 * @return the shared file system manager
	 * @throws FileSystemException
	 *             if the manager cannot be set up
	 */
	public static FileSystemManager getManager() throws FileSystemException {
		// Delegates to Commons VFS's shared default manager, so every caller receives the same
		// instance.
		return VFS.getManager();
	}
}
