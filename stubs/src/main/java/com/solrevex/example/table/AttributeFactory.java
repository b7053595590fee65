/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

/**
 * Creates attributes.
 */
public class AttributeFactory {

	public static Attribute createAttribute(String name, int valueType) {
		return new Attribute(name, valueType);
	}

	public static Attribute createAttribute(int valueType) {
		return new Attribute("gensym", valueType);
	}

	/** A new attribute of the same type and mapping under another name. */
	public static Attribute createAttribute(Attribute attribute, String name) {
		Attribute clone = attribute.clone();
		clone.setName(name);
		clone.setTableIndex(-1);
		return clone;
	}
}
