/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/** A repository entry is not of the type expected. */
public class RepositoryEntryWrongTypeException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public RepositoryEntryWrongTypeException(RepositoryLocation location, String expectedType, String actualType) {
		super("Entry " + location + " is a " + actualType + ", not a " + expectedType);
	}
}
