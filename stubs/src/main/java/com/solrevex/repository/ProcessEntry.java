/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * An entry holding the XML of a process.
 */
public interface ProcessEntry extends DataEntry {

	String TYPE_NAME = "process";

	String retrieveXML() throws RepositoryException;

	void storeXML(String xml) throws RepositoryException;
}
