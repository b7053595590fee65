/*
 * Carries a process stored in the repository between operators, as its absolute location and its
 * XML text.
 */
package com.elnoza.objects;

import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.RepositoryLocation;

/**
 * A process stored in the repository, handed between operators: its location and its XML.
 */
public class ProcessObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as the absolute location string; getLocation builds a new RepositoryLocation from it
	 * on every call.
	 */
	private final String location;
	private final String xml;

	public ProcessObject(RepositoryLocation location, String xml) {
		// The location passed in must not be null, because its absolute path is read right here.
		this.location = location.getAbsoluteLocation();
		this.xml = xml;
	}

	public RepositoryLocation getLocation() {
		return new RepositoryLocation(location);
	}

	public String getXML() {
		return xml;
	}

	@Override
	public String toString() {
		return "Process " + location;
	}
}
