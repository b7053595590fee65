/*
 * Meta data that describes a JSON writer data context object, with no fields beyond the class it
 * describes.
 */
package com.elnoza.metadata;

import com.elnoza.objects.JSONWriterDataContextObject;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Meta data of a JSON writer data context.
 */
public class JSONWriterDataContextMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	public JSONWriterDataContextMetaData() {
		super(JSONWriterDataContextObject.class);
	}

	/**
	 * Builds the same meta data as the no-argument constructor, whatever object and flag are
	 * passed.
	 */
	public JSONWriterDataContextMetaData(JSONWriterDataContextObject object, boolean shortened) {
		this();
	}
}
