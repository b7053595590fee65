package com.elnoza.database.tasks;

import com.elnoza.database.configuration.SQLConfigurable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMetaDataUpdateTask implements Serializable {

	private static final long serialVersionUID = 4912329649827814990L;
	/**
	 * Holds a copy of the configuration parameters taken at construction. Later changes to the
	 * original configurable are not seen.
	 */
	Map<String, String> configParameters = new HashMap<>();
	RepositoryAccessor accessor = null;
	Map<String, String> values = new HashMap<>();

	public AbstractMetaDataUpdateTask(SQLConfigurable config) {
		configParameters.putAll(config.getParameters());
	}

	/**
	 * Returns a new SQLConfigurable on every call, rebuilt from the copied parameters.
	 */
	public SQLConfigurable getConfigurable() {
		SQLConfigurable config = new SQLConfigurable();
		config.configure(configParameters);
		return config;
	}

	public abstract void update(boolean fullUpdate, Operator op) throws UserError;

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

}
