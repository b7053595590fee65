/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.ParameterCondition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A parameter of an operator or setting: key, description, default and the conditions under which
 * it is shown. Values are held as strings.
 */
public abstract class ParameterType implements Serializable, Comparable<ParameterType> {

	private static final long serialVersionUID = 1L;

	private String key;
	private String description;
	private boolean expert = true;
	private boolean hidden;
	private boolean optional = true;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public Collection<ParameterCondition> getConditions() {
		return conditions;
	}

	public abstract Object getDefaultValue();

	public abstract void setDefaultValue(Object defaultValue);

	/** @return the default as the string a parameter holds, or null where there is none */
	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	/** @return the value as the string a parameter holds */
	public String toString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	public boolean isNumerical() {
		return false;
	}

	@Override
	public int compareTo(ParameterType other) {
		return key.compareTo(other.key);
	}

	@Override
	public String toString() {
		return key;
	}
}
