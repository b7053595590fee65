/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

import java.io.Serializable;

/**
 * A column of an example table: name, value type, its index in the data rows and, for nominal
 * types, the mapping of its values.
 */
public class Attribute implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private final int valueType;
	private int tableIndex = -1;
	private NominalMapping mapping;

	public Attribute(String name, int valueType) {
		this.name = name;
		this.valueType = valueType;
		if (isNominal()) {
			mapping = new NominalMapping();
		}
	}

	/** @return how the attribute was built; the stand-in builds none, so its name */
	public String getConstruction() {
		return getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return valueType;
	}

	public String getValueTypeName() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(valueType);
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	public NominalMapping getMapping() {
		return mapping;
	}

	public void setMapping(NominalMapping mapping) {
		this.mapping = mapping;
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	public double getValue(DataRow row) {
		return row.get(this);
	}

	public void setValue(DataRow row, double value) {
		row.set(this, value);
	}

	@Override
	public Attribute clone() {
		try {
			Attribute clone = (Attribute) super.clone();
			if (mapping != null) {
				clone.mapping = mapping.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
