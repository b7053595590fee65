/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterTypeSingle;

/**
 * The name of a configurable (connection) of one type.
 */
public class ParameterTypeConfigurable extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final String typeId;

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description);
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}
}
