/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * What is known of an example set before the process runs: its attributes and size.
 */
public class ExampleSetMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private List<AttributeMetaData> attributes = new ArrayList<>();
	private MDInteger numberOfExamples = new MDInteger();
	private SetRelation attributeSetRelation = SetRelation.EQUAL;

	public ExampleSetMetaData() {
		super(ExampleSet.class);
	}

	public ExampleSetMetaData(List<AttributeMetaData> attributes) {
		this();
		this.attributes.addAll(attributes);
	}

	public ExampleSetMetaData(ExampleSet exampleSet) {
		this();
		Iterator<AttributeRole> roles = exampleSet.getAttributes().allAttributeRoles();
		while (roles.hasNext()) {
			AttributeRole role = roles.next();
			AttributeMetaData amd = new AttributeMetaData(role.getAttribute());
			amd.setRole(role.getSpecialName());
			addAttribute(amd);
		}
		numberOfExamples = new MDInteger(exampleSet.size());
	}

	public void addAttribute(AttributeMetaData attribute) {
		attributes.add(attribute);
	}

	public void addAllAttributes(Collection<AttributeMetaData> attributes) {
		this.attributes.addAll(attributes);
	}

	public void removeAttribute(AttributeMetaData attribute) {
		attributes.remove(attribute);
	}

	public Collection<AttributeMetaData> getAllAttributes() {
		return attributes;
	}

	public AttributeMetaData getAttributeByName(String name) {
		for (AttributeMetaData attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	public MetaDataInfo containsAttributeName(String name) {
		return getAttributeByName(name) != null ? MetaDataInfo.YES : attributeSetRelation == SetRelation.EQUAL ? MetaDataInfo.NO : MetaDataInfo.UNKNOWN;
	}

	public MDInteger getNumberOfExamples() {
		return numberOfExamples;
	}

	public void setNumberOfExamples(MDInteger numberOfExamples) {
		this.numberOfExamples = numberOfExamples;
	}

	public void setNumberOfExamples(int numberOfExamples) {
		this.numberOfExamples = new MDInteger(numberOfExamples);
	}

	@Override
	public ExampleSetMetaData clone() {
		ExampleSetMetaData clone = (ExampleSetMetaData) super.clone();
		clone.attributes = new ArrayList<>();
		for (AttributeMetaData attribute : attributes) {
			clone.attributes.add(attribute.clone());
		}
		return clone;
	}

	@Override
	public String toString() {
		return "ExampleSet " + attributes;
	}

	/** @return meta data for the attribute as it stands in an example set */
	public static AttributeMetaData of(Attribute attribute) {
		return new AttributeMetaData(attribute);
	}

	/** @return how many attributes have no special role */
	public int getNumberOfRegularAttributes() {
		return (int) attributes.stream().filter(attribute -> !attribute.isSpecial()).count();
	}

	/** @return how the known attributes relate to those of the data */
	public SetRelation getAttributeSetRelation() {
		return attributeSetRelation;
	}

	/** Notes that the data may hold fewer attributes than known. */
	public void attributesAreSuperset() {
		attributeSetRelation = SetRelation.SUPERSET;
	}

	/** Notes that the data may hold more attributes than known. */
	public void attributesAreSubset() {
		attributeSetRelation = SetRelation.SUBSET;
	}

	/** Joins the relation of the known attributes with another one: any that is not EQUAL decides. */
	public void mergeSetRelation(SetRelation relation) {
		if (relation != null && relation != SetRelation.EQUAL) {
			attributeSetRelation = attributeSetRelation == SetRelation.EQUAL || attributeSetRelation == relation ? relation : SetRelation.UNKNOWN;
		}
	}
	public void removeAllAttributes() {
		for (AttributeMetaData attribute : new java.util.ArrayList<>(getAllAttributes())) {
			removeAttribute(attribute);
		}
	}
}
