/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.repository;

/**
 * A text that names no repository location.
 */
public class MalformedRepositoryLocationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MalformedRepositoryLocationException(String message) {
		super(message);
	}
}
