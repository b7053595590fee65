/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values set for the parameters of an operator, as strings by key.
 */
public class Parameters implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> values = new LinkedHashMap<>();

	/** @return the value set, or null */
	public String getParameterOrNull(String key) {
		return values.get(key);
	}

	public void setParameter(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public boolean isSet(String key) {
		return values.containsKey(key);
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	public Map<String, String> asMap() {
		return new LinkedHashMap<>(values);
	}

	@Override
	public Parameters clone() {
		Parameters clone = new Parameters();
		clone.values = new LinkedHashMap<>(values);
		return clone;
	}
}
