/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Assigns each row of an example set to one of a number of subsets, and selects some subsets.
 */
public class Partition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final int[] elements;
	private final int numberOfSubsets;
	private boolean[] selected;
	private int[] selectedRows;

	/**
	 * @param elements
	 *            the subset of each row
	 * @param numberOfSubsets
	 *            how many subsets there are; all are selected at first
	 */
	public Partition(int[] elements, int numberOfSubsets) {
		this.elements = elements.clone();
		this.numberOfSubsets = numberOfSubsets;
		this.selected = new boolean[numberOfSubsets];
		java.util.Arrays.fill(selected, true);
		updateSelection();
	}

	public int getNumberOfSubsets() {
		return numberOfSubsets;
	}

	/** Selects only the subset of the index. */
	public void selectSingleSubset(int index) {
		selected = new boolean[numberOfSubsets];
		selected[index] = true;
		updateSelection();
	}

	private void updateSelection() {
		List<Integer> rows = new ArrayList<>();
		for (int row = 0; row < elements.length; row++) {
			if (elements[row] >= 0 && elements[row] < numberOfSubsets && selected[elements[row]]) {
				rows.add(row);
			}
		}
		selectedRows = rows.stream().mapToInt(Integer::intValue).toArray();
	}

	/** @return how many rows the selected subsets hold */
	public int getSelectionSize() {
		return selectedRows.length;
	}

	/** @return the row of the index among the selected rows */
	public int mapIndex(int index) {
		return selectedRows[index];
	}

	@Override
	public Partition clone() {
		try {
			Partition clone = (Partition) super.clone();
			clone.selected = selected.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
