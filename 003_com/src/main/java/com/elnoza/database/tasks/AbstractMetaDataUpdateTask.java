/*
 * Base for serializable tasks that refresh the stored meta data of one named SQL connection
 * configurable; subclasses implement update and can read string settings kept in a shared map
 * through setValue and getValue, where a repeated key replaces the earlier value and an absent key
 * yields null.
 */
package com.elnoza.database.tasks;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMetaDataUpdateTask implements Serializable {

	private static final long serialVersionUID = 4912329649827814990L;
	/**
	 * The name of the SQL connection configurable whose meta data is updated.
	 */
	String configurableName;
	/**
	 * Starts as null and is never assigned here; subclasses in this package read it directly.
	 */
	RepositoryAccessor accessor = null;
	Map<String, String> values = new HashMap<>();

	public AbstractMetaDataUpdateTask(String configurableName) {
		this.configurableName = configurableName;
	}

	public String getConfigurable() {
		return configurableName;
	}

	public abstract void update(boolean fullUpdate, Operator op) throws UserError;

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}

}
