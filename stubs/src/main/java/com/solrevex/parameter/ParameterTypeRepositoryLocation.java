/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/**
 * A parameter naming a location in a repository, absolute (//REPOSITORY/path) or relative to the
 * process.
 */
public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRepositoryLocation(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean optional) {
		this(key, description, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean expert, boolean optional) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean allowAbsoluteEntries, boolean optional, boolean onlyWriteableLocations) {
		this(key, description, optional);
	}
}
