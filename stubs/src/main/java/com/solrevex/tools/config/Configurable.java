/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import java.util.Map;

/**
 * A named configuration of some type, such as a connection, holding its parameter values.
 */
public interface Configurable {

	String getName();

	void setName(String name);

	String getTypeId();

	/** @return the value of the parameter, or null */
	String getParameter(String key);

	void setParameter(String key, String value);

	Map<String, String> getParameters();

	void configure(Map<String, String> parameters);

	/** @return the action testing this configuration, or null */
	TestConfigurableAction getTestAction();
}
