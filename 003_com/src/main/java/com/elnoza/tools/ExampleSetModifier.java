/*
 * Static helpers for example sets. createAttribute registers a new attribute in both the example
 * table and the set's attributes, reusing or replacing one of the same name.
 * getBestPracticeNameTranslations maps raw names to unique, identifier-like names in input order.
 */
package com.elnoza.tools;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;

/**
 * Changes the columns of example sets: adds attributes to a set and its table, and turns free
 * column names into clean attribute names.
 */
public class ExampleSetModifier {

	/**
	 * Adds a new regular attribute of the given name and value type to the example set and its
	 * table; its values start missing. An attribute of that name already there is kept and
	 * returned if reuseExisting is set, else it is removed from the set and replaced.
	 */
	public static Attribute createAttribute(ExampleSet exampleSet, String name, int valueType, boolean reuseExisting) {
		Attribute existing = exampleSet.getAttributes().get(name);
		if (existing != null) {
			if (reuseExisting) {
				return existing;
			}
			// Without reuse, the old attribute leaves the set before the new one of the same name
			// is added.
			exampleSet.getAttributes().remove(existing);
		}
		Attribute attribute = AttributeFactory.createAttribute(name, valueType);
		// Added to the table and then to the set's regular attributes; both steps are needed for
		// the new attribute to be returned ready for use.
		exampleSet.getExampleTable().addAttribute(attribute);
		exampleSet.getAttributes().addRegular(attribute);
		return attribute;
	}

	/**
	 * Maps each name to a clean attribute name: runs of characters other than letters, digits and
	 * underscores become one underscore, leading and trailing underscores go, and a number is
	 * appended where the result is empty, taken by another name or among the used names.
	 *
	 * @param usedNames
	 *            names no translation may take; may be null
	 */
	public static Map<String, String> getBestPracticeNameTranslations(Collection<String> usedNames, List<String> names) {
		Set<String> taken = usedNames == null ? new HashSet<>() : new HashSet<>(usedNames);
		Map<String, String> translations = new LinkedHashMap<>();
		for (String name : names) {
			// E.g. " Sales (€)/Month " is trimmed to "Sales (€)/Month", and the run " (€)/"
			// becomes one underscore, giving "Sales_Month".
			String clean = name.trim().replaceAll("[^A-Za-z0-9_]+", "_").replaceAll("^_+|_+$", "");
			if (clean.isEmpty()) {
				// A name with no letter or digit, e.g. "%%" or "__", falls back to "attribute".
				clean = "attribute";
			}
			String unique = clean;
			// Suffixes start at 2: "a b" and "a-b" both clean to "a_b" and become "a_b" and
			// "a_b_2".
			for (int i = 2; taken.contains(unique); i++) {
				unique = clean + "_" + i;
			}
			taken.add(unique);
			// A name given twice keeps its first place in the map but gets the later, suffixed
			// translation; e.g. "x", "x" ends as x -> x_2.
			translations.put(name, unique);
		}
		return translations;
	}
}
