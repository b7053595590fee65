/*
 * A fixed-length array of doubles that compares by content, so equal value combinations hash alike
 * and can key a map of groups.
 */
package com.elnoza.tools;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;

import java.util.Arrays;
import java.util.Collection;

/**
 * A vector of values, equal to another one of the same values; it serves as the key of a group of
 * examples.
 */
public class ValueVector {

	public double[] values;

	public ValueVector(int size) {
		values = new double[size];
	}

	/** The values of the example for the attributes, in their iteration order. */
	public ValueVector(Example example, Collection<Attribute> attributes) {
		// The size is taken from the collection, so the loop fills every slot exactly.
		this(attributes.size());
		int i = 0;
		for (Attribute attribute : attributes) {
			values[i++] = example.getValue(attribute);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Arrays.equals compares doubles as Double.equals does, so NaN equals NaN, but 0.0 and
		// -0.0 differ and give separate groups.
		return obj instanceof ValueVector && Arrays.equals(values, ((ValueVector) obj).values);
	}

	@Override
	public int hashCode() {
		// Agrees with equals, since both work element by element on the same array.
		return Arrays.hashCode(values);
	}
}
