/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/** A parameter holding a location in the repository. */
/**
 * A parameter naming a location in a repository, absolute (//REPOSITORY/path) or relative to the
 * process.
 */
public class ParameterTypeRepositoryLocation extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private boolean allowEntries = true;
	private boolean allowFolders = false;

	public ParameterTypeRepositoryLocation(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean optional) {
		super(key, description, optional);
		this.allowEntries = allowEntries;
		this.allowFolders = allowDirectories;
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean allowAbsoluteEntries, boolean optional, boolean onlyWriteableLocations) {
		this(key, description, allowEntries, allowDirectories, optional);
	}

	public boolean isAllowEntries() {
		return allowEntries;
	}

	public boolean isAllowFolders() {
		return allowFolders;
		this(key, description, optional);
	}

	public ParameterTypeRepositoryLocation(String key, String description, boolean allowEntries, boolean allowDirectories,
			boolean expert, boolean optional) {
		this(key, description, optional);
		setExpert(expert);
	}
}
