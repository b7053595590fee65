/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.datatable;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.List;

/**
 * An example set as a data table: a column for each attribute, special ones first. No example set
 * gives an empty table.
 */
public class DataTableExampleSetAdapter implements DataTable {

	private final ExampleSet exampleSet;
	private final List<Attribute> attributes = new ArrayList<>();

	public DataTableExampleSetAdapter(ExampleSet exampleSet, Object attributeWeights) {
		this.exampleSet = exampleSet;
		if (exampleSet != null) {
			exampleSet.getAttributes().allAttributes().forEachRemaining(attributes::add);
		}
	}

	@Override
	public int getNumberOfRows() {
		return exampleSet == null ? 0 : exampleSet.size();
	}

	@Override
	public int getNumberOfColumns() {
		return attributes.size();
	}

	@Override
	public String getColumnName(int column) {
		return attributes.get(column).getName();
	}

	@Override
	public String getValueAsString(int row, int column) {
		return exampleSet.getExample(row).getValueAsString(attributes.get(column));
	}
}
