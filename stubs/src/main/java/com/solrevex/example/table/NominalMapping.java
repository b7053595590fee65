/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the nominal values of an attribute to the indices stored in its data rows.
 */
public class NominalMapping implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private List<String> values = new ArrayList<>();
	private Map<String, Integer> indices = new HashMap<>();

	/**
	 * @return the index of the value, added to the mapping when new; -1 for null
	 */
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		Integer index = indices.get(value);
		if (index == null) {
			index = values.size();
			setMapping(value, index);
		}
		return index;
	}

	/**
	 * @return the index of the value, or -1 when it is not mapped
	 */
	public int getIndex(String value) {
		Integer index = indices.get(value);
		return index == null ? -1 : index;
	}

	/**
	 * @return the value of the index, or null for a missing or unknown index
	 */
	public String mapIndex(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public void setMapping(String value, int index) {
		while (values.size() <= index) {
			values.add(null);
		}
		String old = values.get(index);
		if (old != null) {
			indices.remove(old);
		}
		values.set(index, value);
		indices.put(value, index);
	}

	public List<String> getValues() {
		List<String> result = new ArrayList<>(values);
		result.removeIf(v -> v == null);
		return result;
	}

	public int size() {
		return indices.size();
	}

	/** The first value of a binominal mapping. */
	public String getNegativeString() {
		return mapIndex(0);
	}

	/** The second value of a binominal mapping. */
	public String getPositiveString() {
		return mapIndex(1);
	}

	@Override
	public NominalMapping clone() {
		NominalMapping clone = new NominalMapping();
		clone.values = new ArrayList<>(values);
		clone.indices = new HashMap<>(indices);
		return clone;
	}
}
