package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.adaption.belt.TableViewingTools;

import java.io.IOException;

/**
 * A serializer implementation which is able to output an IOObject of type IOTable as JSON by
 * delegating to the {@link ExampleSetSerializer}.
 * 
 * 
 */
public class BeltTableSerializer extends AbstractIOObjectJsonSerializer<IOTable> {

	/** generated serial version id */
	private static final long serialVersionUID = 7301063340067223167L;

	private final ExampleSetSerializer delegateSerializer = new ExampleSetSerializer();

	/**
	 * Creates the serializer for IOTable data
	 */
	public BeltTableSerializer() {
		super(IOTable.class);

	}

	@Override
	public void serialize(IOTable value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		// The table is viewed as an example set, so the JSON has the same mapping, types, extras
		// and data layout as ExampleSetSerializer's output.
		delegateSerializer.serialize(TableViewingTools.getView(value), gen, provider);
	}

}
