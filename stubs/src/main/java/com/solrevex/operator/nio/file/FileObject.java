/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.File;
import java.io.InputStream;

/**
 * A file handed between operators.
 */
public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** @return a stream of the file's content */
	public abstract InputStream openStream() throws OperatorException;

	/** @return the file on this machine */
	public abstract File getFile() throws OperatorException;
}
