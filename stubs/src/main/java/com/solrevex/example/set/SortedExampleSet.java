/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Annotations;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The rows of an example set ordered by the values of one attribute; rows of equal values keep
 * their order, missing values come last.
 */
public class SortedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	public static final int INCREASING = 0;
	public static final int DECREASING = 1;

	private final ExampleSet parent;
	private final int[] mapping;

	public SortedExampleSet(ExampleSet parent, Attribute sortingAttribute, int sortingDirection) {
		this.parent = parent;
		double[] values = new double[parent.size()];
		Integer[] rows = new Integer[parent.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = i;
			values[i] = parent.getExample(i).getValue(sortingAttribute);
		}
		Comparator<Integer> byValue = (a, b) -> Double.isNaN(values[a]) || Double.isNaN(values[b])
				? Boolean.compare(Double.isNaN(values[a]), Double.isNaN(values[b]))
				: (sortingDirection == DECREASING ? Double.compare(values[b], values[a]) : Double.compare(values[a], values[b]));
		Arrays.sort(rows, byValue);
		this.mapping = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
	}

	public SortedExampleSet(SortedExampleSet other) {
		this.parent = (ExampleSet) other.parent.clone();
		this.mapping = other.mapping;
	}

	@Override
	public int size() {
		return mapping.length;
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public Example getExample(int index) {
		return parent.getExample(mapping[index]);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}

	@Override
	public Annotations getAnnotations() {
		return parent.getAnnotations();
	}
}
