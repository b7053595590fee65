/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.set;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.Annotations;

/**
 * All rows of an example table, seen through a set of its attributes.
 */
public class SimpleExampleSet extends AbstractExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleTable exampleTable;
	private final Attributes attributes;
	private final Annotations annotations;

	/** All attributes of the table as regular attributes. */
	public SimpleExampleSet(ExampleTable exampleTable) {
		this.exampleTable = exampleTable;
		this.attributes = new Attributes();
		this.annotations = new Annotations();
		for (Attribute attribute : exampleTable.getAttributes()) {
			attributes.addRegular(attribute);
		}
	}

	public SimpleExampleSet(SimpleExampleSet other) {
		this.exampleTable = other.exampleTable;
		this.attributes = other.attributes.clone();
		this.annotations = new Annotations();
		annotations.putAll(other.annotations);
	}

	@Override
	public int size() {
		return exampleTable.size();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public Example getExample(int index) {
		return new Example(exampleTable.getDataRow(index), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return exampleTable;
	}

	@Override
	public Annotations getAnnotations() {
		return annotations;
	}
}
