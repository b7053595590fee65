/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.adaption.belt;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;

/** A data table of the newer table kind; the stand-in holds it as an example set. */
public class IOTable extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final ExampleSet table;

	public IOTable(ExampleSet table) {
		this.table = table;
	}

	ExampleSet getTable() {
		return table;
	}
}
