/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry holding a file's bytes.
 */
public interface BlobEntry extends DataEntry {

	String TYPE_NAME = "blob";

	InputStream openInputStream() throws RepositoryException;

	OutputStream openOutputStream(String mimeType) throws RepositoryException;

	String getMimeType();
}
