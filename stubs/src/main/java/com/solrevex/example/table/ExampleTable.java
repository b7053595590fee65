/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

import java.io.Serializable;

/**
 * The rows and columns behind example sets.
 */
public interface ExampleTable extends Serializable {

	int size();

	DataRow getDataRow(int index);

	Attribute[] getAttributes();

	int addAttribute(Attribute attribute);

	void addDataRow(DataRow row);

	ExampleSet createExampleSet();
}
