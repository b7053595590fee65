/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An example table held in memory.
 */
public class MemoryExampleTable implements ExampleTable {

	private static final long serialVersionUID = 1L;

	private final List<Attribute> attributes = new ArrayList<>();
	private final List<DataRow> rows = new ArrayList<>();

	public MemoryExampleTable(Attribute... attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	public MemoryExampleTable(List<Attribute> attributes) {
		this(attributes.toArray(new Attribute[0]));
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}

	@Override
	public Attribute[] getAttributes() {
		return attributes.toArray(new Attribute[0]);
	}

	/**
	 * Adds the attribute as a new column; its table index is set to that column, and existing
	 * rows read it as missing.
	 */
	@Override
	public int addAttribute(Attribute attribute) {
		attribute.setTableIndex(attributes.size());
		attributes.add(attribute);
		return attribute.getTableIndex();
	}

	@Override
	public void addDataRow(DataRow row) {
		rows.add(row);
	}

	public void addDataRow(double[] values) {
		rows.add(new DoubleArrayDataRow(Arrays.copyOf(values, values.length)));
	}

	@Override
	public ExampleSet createExampleSet() {
		return new SimpleExampleSet(this);
	}
}
