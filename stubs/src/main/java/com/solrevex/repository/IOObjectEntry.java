/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.tools.ProgressListener;

/**
 * An entry holding a stored object.
 */
public interface IOObjectEntry extends DataEntry {

	String TYPE_NAME = "data";

	IOObject retrieveData(ProgressListener listener) throws RepositoryException;

	MetaData retrieveMetaData() throws RepositoryException;

	Class<? extends IOObject> getObjectClass();

	void storeData(IOObject data, Operator callingOperator, ProgressListener listener) throws RepositoryException;
}
