/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import java.io.Serializable;

/**
 * An attribute in an example set, regular or with a special role such as "label" or "id".
 */
public class AttributeRole implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Attribute attribute;
	private String specialName;

	public AttributeRole(Attribute attribute) {
		this(attribute, null);
	}

	public AttributeRole(Attribute attribute, String specialName) {
		this.attribute = attribute;
		this.specialName = specialName;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	public boolean isSpecial() {
		return specialName != null;
	}

	public String getSpecialName() {
		return specialName;
	}

	public void setSpecial(String specialName) {
		this.specialName = specialName;
	}

	@Override
	public AttributeRole clone() {
		return new AttributeRole(attribute.clone(), specialName);
	}
}
