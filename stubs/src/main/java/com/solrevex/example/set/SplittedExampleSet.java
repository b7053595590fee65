/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Annotations;

/**
 * The rows of an example set that lie in the selected subsets of a partition.
 */
public class SplittedExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final Partition partition;

	public SplittedExampleSet(ExampleSet parent, Partition partition) {
		this.parent = parent;
		this.partition = partition;
	}

	public SplittedExampleSet(SplittedExampleSet other) {
		this((ExampleSet) other.parent.clone(), other.partition.clone());
	}

	/** Selects only the subset of the index. */
	public void selectSingleSubset(int index) {
		partition.selectSingleSubset(index);
	}

	public int getNumberOfSubsets() {
		return partition.getNumberOfSubsets();
	}

	@Override
	public int size() {
		return partition.getSelectionSize();
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public Example getExample(int index) {
		return parent.getExample(partition.mapIndex(index));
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
