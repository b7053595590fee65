/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.util.Collection;
import java.util.Collections;

/**
 * A parameter holding a regular expression.
 */
public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public ParameterTypeRegexp(String key, String description, boolean optional, boolean expert) {
		super(key, description, optional, expert);
	}

	/** @return the names shown to try the expression on; none by default */
	public Collection<String> getPreviewList() {
		return Collections.emptyList();
	}
}
