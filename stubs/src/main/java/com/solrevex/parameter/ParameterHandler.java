/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import java.util.List;

/**
 * What has parameters: operators, connection configurations, settings.
 */
public interface ParameterHandler {

	Parameters getParameters();

	List<ParameterType> getParameterTypes();

	String getParameter(String key) throws UndefinedParameterError;

	boolean isParameterSet(String key) throws UndefinedParameterError;

	void setParameter(String key, String value);

	String getParameterAsString(String key) throws UndefinedParameterError;

	boolean getParameterAsBoolean(String key);

	int getParameterAsInt(String key) throws UndefinedParameterError;

	double getParameterAsDouble(String key) throws UndefinedParameterError;
}
