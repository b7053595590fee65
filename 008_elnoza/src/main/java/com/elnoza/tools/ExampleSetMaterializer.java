/*
 * Copies an example set into a new table through the example set creator, then gives the copy the
 * same special roles by matching attributes by name.
 */
package com.elnoza.tools;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

import java.util.Iterator;

/**
 * Copies example sets into tables of their own.
 */
public final class ExampleSetMaterializer {

	private ExampleSetMaterializer() {}

	/**
	 * @return a copy of the example set holding its values in a new table, with the same
	 *         attributes and roles
	 */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet) {
		// The creator is built from the source set, and its rows are filled from the same set
		// before finishing.
		ExampleSetCreator creator = new ExampleSetCreator(exampleSet);
		creator.setRowsByExampleSet(exampleSet);
		ExampleSet materialized = creator.finish();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			// Only special roles need setting here; attributes without one stay regular in the
			// copy.
			if (role.isSpecial()) {
				// The attribute is looked up in the copy by name, so each special attribute's name
				// must exist in the materialized set.
				materialized.getAttributes().setSpecialAttribute(materialized.getAttributes().get(role.getAttribute().getName()), role.getSpecialName());
			}
		}
		return materialized;
	}
}
