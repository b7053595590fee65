/*
 * Collects attribute names with integer types in insertion order and builds an ExampleSetCreator
 * from them. The static difference method compares the name-to-type maps of two builders.
 */
package com.elnoza.tools;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExampleSetCreatorBuilder implements Serializable {
	private static final long serialVersionUID = 1721095463192575628L;
	/**
	 * Adding a name again replaces its type but keeps its first position.
	 */
	private LinkedHashMap<String, Integer> nameTypeMap = new LinkedHashMap<>();

	public ExampleSetCreatorBuilder() {

	}

	public ExampleSetCreatorBuilder(ExampleSetCreatorBuilder parent) {
		// The copy has its own map, so later additions to either builder do not change the other.
		this.nameTypeMap.putAll(parent.nameTypeMap);
	}

	public void addAttribute(String name, int type) {
		this.nameTypeMap.put(name, type);
	}

	public ExampleSetCreator build() {
		return new ExampleSetCreator(nameTypeMap);
	}

	@Override
	public ExampleSetCreatorBuilder clone() {
		return new ExampleSetCreatorBuilder(this);
	}

	public static List<String> computeDifference(ExampleSetCreatorBuilder builder1, ExampleSetCreatorBuilder builder2) {
		LinkedList<String> differentAttributes = new LinkedList<>();
		HashMap<String, Integer> nameTypeMap2 = new HashMap<>(builder2.nameTypeMap);
		for (Map.Entry<String, Integer> entry : builder1.nameTypeMap.entrySet()) {
			// Removing each matched name from the copy leaves only the names that builder2 has and
			// builder1 lacks. For example, {a:1, b:2} against {b:3, c:1} gives a (missing), then b
			// (type differs), then the leftover c.
			Integer value2 = nameTypeMap2.remove(entry.getKey());
			if (value2 == null || !value2.equals(entry.getValue())) {
				differentAttributes.add(entry.getKey());
			}
		}
		// the builder2 may have more values that are not in builder1
		differentAttributes.addAll(nameTypeMap2.keySet());
		return differentAttributes;
	}
}
