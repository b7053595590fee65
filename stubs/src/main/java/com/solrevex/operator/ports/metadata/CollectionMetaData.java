/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObjectCollection;

/**
 * Meta data of a collection: that of its elements.
 */
public class CollectionMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private MetaData elementMetaData;

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	/** @return the meta data of the elements of nested collections, at the deepest level */
	public MetaData getElementMetaDataRecursive() {
		return elementMetaData instanceof CollectionMetaData ? ((CollectionMetaData) elementMetaData).getElementMetaDataRecursive()
				: elementMetaData;
	}

	@Override
	public CollectionMetaData clone() {
		CollectionMetaData clone = (CollectionMetaData) super.clone();
		clone.elementMetaData = elementMetaData == null ? null : elementMetaData.clone();
		return clone;
	}

	@Override
	public String toString() {
		return "Collection of " + elementMetaData;
	}
}
