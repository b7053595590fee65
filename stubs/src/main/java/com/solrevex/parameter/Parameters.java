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
		for (com.solrevex.tools.Observer<String> observer : new java.util.ArrayList<>(observers())) {
			observer.update(null, key);
		}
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

	// for parameters that belong to no operator (panels): types for defaults, observers

	private transient java.util.List<ParameterType> types = new java.util.ArrayList<>();
	private transient java.util.List<com.solrevex.tools.Observer<String>> observers;

	public Parameters() {}

	public Parameters(java.util.List<ParameterType> types) {
		this.types = new java.util.ArrayList<>(types);
	}

	/** @return the types given for the defaults */
	public java.util.List<ParameterType> getParameterTypes() {
		return types == null ? new java.util.ArrayList<>() : types;
	}

	private java.util.List<com.solrevex.tools.Observer<String>> observers() {
		if (observers == null) {
			observers = new java.util.ArrayList<>();
		}
		return observers;
	}

	/** Tells the observer the key of each parameter set. */
	public void addObserver(com.solrevex.tools.Observer<String> observer, boolean onEDT) {
		observers().add(observer);
	}

	/**
	 * @return the value set, else the default of the parameter's type
	 * @throws UndefinedParameterError
	 *             where neither exists for a mandatory parameter
	 */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = values.get(key);
		if (value == null && types != null) {
			for (ParameterType type : types) {
				if (type.getKey().equals(key)) {
					value = type.getDefaultValueAsString();
					if (value == null && !type.isOptional()) {
						throw new UndefinedParameterError(key, "Parameter not set: " + key);
					}
				}
			}
		}
		return value;
	}
}
