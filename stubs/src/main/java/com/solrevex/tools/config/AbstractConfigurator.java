/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Defines a type of configurable: its id, class and parameters.
 */
public abstract class AbstractConfigurator<T extends Configurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes(ParameterHandler parameterHandler);

	/**
	 * Makes a configurable of this type with the given values; parameters not given take their
	 * defaults.
	 */
	public T create(String name, Map<String, String> values) throws ConfigurationException {
		try {
			T configurable = getConfigurableClass().getDeclaredConstructor().newInstance();
			Map<String, String> parameters = new LinkedHashMap<>();
			for (ParameterType type : getParameterTypes(null)) {
				String defaultValue = type.getDefaultValueAsString();
				if (defaultValue != null) {
					parameters.put(type.getKey(), defaultValue);
				}
			}
			parameters.putAll(values);
			configurable.configure(parameters);
			configurable.setName(name);
			return configurable;
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create " + getTypeId() + " '" + name + "': " + e, e);
		}
	}
}
