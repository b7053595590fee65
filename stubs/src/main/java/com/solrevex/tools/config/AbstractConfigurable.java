/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configurable holding its parameter values in a map.
 */
public abstract class AbstractConfigurable implements Configurable {

	private String name;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getParameter(String key) {
		return parameters.get(key);
	}

	@Override
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public void configure(Map<String, String> parameters) {
		this.parameters.clear();
		this.parameters.putAll(parameters);
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
