/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * A numeric value an operator offers for logging, read when asked.
 */
public abstract class ValueDouble {

	private final String key;
	private final String description;

	public ValueDouble(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public abstract double getDoubleValue();
}
