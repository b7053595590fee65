/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.ParameterService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The registered configurator types and the configurables defined in the settings, as
 * connection.&lt;type&gt;.&lt;name&gt;.&lt;parameter&gt;=value.
 */
public class ConfigurationManager {

	public static final String SETTINGS_PREFIX = "connection.";

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, AbstractConfigurator<? extends Configurable>> configurators = new LinkedHashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public synchronized void register(AbstractConfigurator<? extends Configurable> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
	}

	public synchronized AbstractConfigurator<? extends Configurable> getAbstractConfigurator(String typeId) {
		return configurators.get(typeId);
	}

	/** @return the ids of the registered types */
	public synchronized Set<String> getTypeIds() {
		return new TreeSet<>(configurators.keySet());
	}

	public synchronized boolean hasTypeId(String typeId) {
		return configurators.containsKey(typeId);
	}

	/** @return the names of the configurables of the type defined in the settings */
	public Set<String> getConfigurableNames(String typeId) {
		Set<String> names = new TreeSet<>();
		String prefix = SETTINGS_PREFIX + typeId + ".";
		for (String key : ParameterService.getAllValues().stringPropertyNames()) {
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0) {
				names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
			}
		}
		return names;
	}

	/**
	 * @return the configurable of the type and name, as the settings define it
	 * @throws ConfigurationException
	 *             for an unknown type or name
	 */
	public Configurable lookup(String typeId, String name, RepositoryAccessor accessor) throws ConfigurationException {
		AbstractConfigurator<? extends Configurable> configurator = getAbstractConfigurator(typeId);
		if (configurator == null) {
			throw new ConfigurationException("Unknown configuration type: " + typeId);
		}
		if (name == null || !getConfigurableNames(typeId).contains(name)) {
			throw new ConfigurationException("Unknown " + typeId + ": " + name);
		}
		String prefix = SETTINGS_PREFIX + typeId + "." + name + ".";
		Map<String, String> values = new LinkedHashMap<>();
		for (String key : ParameterService.getAllValues().stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				values.put(key.substring(prefix.length()), ParameterService.getAllValues().getProperty(key));
			}
		}
		return configurator.create(name, values);
	}
}
