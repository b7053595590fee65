/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Copies the rows of an example set, as it is seen, into a new table in memory.
 */
public class MaterializeDataInMemory {

	/**
	 * @param dataManagement
	 *            how the rows are held; the stand-in holds them as arrays of doubles
	 * @return a new example set of a copy of the rows and attributes, with the same roles
	 */
	public static ExampleSet materializeExampleSet(ExampleSet exampleSet, int dataManagement) {
		List<AttributeRole> roles = new ArrayList<>();
		List<Attribute> sources = new ArrayList<>();
		Iterator<AttributeRole> iterator = exampleSet.getAttributes().allAttributeRoles();
		while (iterator.hasNext()) {
			AttributeRole role = iterator.next();
			sources.add(role.getAttribute());
			roles.add(new AttributeRole(role.getAttribute().clone(), role.getSpecialName()));
		}
		MemoryExampleTable table = new MemoryExampleTable();
		for (AttributeRole role : roles) {
			table.addAttribute(role.getAttribute());
		}
		for (Example example : exampleSet) {
			double[] values = new double[sources.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = example.getValue(sources.get(i));
			}
			table.addDataRow(new DoubleArrayDataRow(values));
		}
		ExampleSet result = table.createExampleSet();
		result.getAttributes().clearRegular();
		for (AttributeRole role : roles) {
			result.getAttributes().add(role);
		}
		return result;
	}
}
