/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.tools.Ontology;
import com.solrevex.example.Attribute;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * What is known of an attribute before the process runs.
 */
public class AttributeMetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int type;
	private String role;
	private Set<String> valueSet = new TreeSet<>();

	public AttributeMetaData(String name, int type) {
		this(name, type, null);
	}

	public AttributeMetaData(String name, int type, String role) {
		this.name = name;
		this.type = type;
		this.role = role;
	}

	public AttributeMetaData(Attribute attribute) {
		this(attribute.getName(), attribute.getValueType());
		if (attribute.isNominal()) {
			setValueSet(new TreeSet<>(attribute.getMapping().getValues()), SetRelation.EQUAL);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValueType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isSpecial() {
		return getRole() != null;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setValueSet(Set<String> valueSet, SetRelation relation) {
		// The relation is dropped in this stub, so nothing records whether the set holds all
		// values; the host keeps it with the set.
		this.valueSet = valueSet;
	}

	@Override
	public AttributeMetaData clone() {
		try {
			AttributeMetaData clone = (AttributeMetaData) super.clone();
			clone.valueSet = new TreeSet<>(valueSet);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}

	private MDInteger numberOfMissingValues = new MDInteger();

	public MDInteger getNumberOfMissingValues() {
		return numberOfMissingValues;
	}

	public void setNumberOfMissingValues(MDInteger numberOfMissingValues) {
		this.numberOfMissingValues = numberOfMissingValues;
	}

	public String getValueTypeName() {
		return Ontology.VALUE_TYPE_NAMES[getValueType()];
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(getValueType(), Ontology.NUMERICAL);
	}

	public boolean isBinominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(getValueType(), Ontology.BINOMINAL);
	}
}
