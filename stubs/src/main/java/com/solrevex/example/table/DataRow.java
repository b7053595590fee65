/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

import java.io.Serializable;

/**
 * One row of an example table, addressed by the attributes' table indices.
 */
public abstract class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract double get(int index);

	public abstract void set(int index, double value);

	/** Makes room for at least the given number of columns. */
	public abstract void ensureNumberOfColumns(int numberOfColumns);

	public double get(Attribute attribute) {
		return get(attribute.getTableIndex());
	}

	public void set(Attribute attribute, double value) {
		set(attribute.getTableIndex(), value);
	}
}
