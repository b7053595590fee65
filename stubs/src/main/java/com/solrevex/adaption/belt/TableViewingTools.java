/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.adaption.belt;

import com.solrevex.example.ExampleSet;

/** Shows a table as an example set. */
public class TableViewingTools {

	public static ExampleSet getView(IOTable table) {
		return table.getTable();
	}
}
