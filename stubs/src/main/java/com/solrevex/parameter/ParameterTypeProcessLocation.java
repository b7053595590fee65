/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

/** A parameter holding the repository location of a process. */
public class ParameterTypeProcessLocation extends ParameterTypeRepositoryLocation {

	private static final long serialVersionUID = 1L;

	public ParameterTypeProcessLocation(String key, String description, boolean optional) {
		super(key, description, true, false, optional);
	}
}
