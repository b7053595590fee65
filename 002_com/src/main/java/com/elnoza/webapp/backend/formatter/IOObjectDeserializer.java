/*
 * Turns a JSON object that carries a "type" property into an IOObject. It reads the whole tree,
 * checks the type name and hands the same tree to a type-specific deserializer. Only the
 * ExampleSet class name is accepted; a missing, null or unknown type raises IOException.
 */
package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

import java.io.IOException;

/**
 * A deserializer for {@link IOObject}s that delegates to a type specific deserializer. Only
 * example sets are supported.
 * 
 * 
 */
public class IOObjectDeserializer extends StdDeserializer<IOObject> {

	public IOObjectDeserializer() {
		super(IOObject.class);
	}

	@Override
	public IOObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		ObjectCodec objectCodec = jp.getCodec();
		// Reading the tree first lets the type be checked before any content is interpreted.
		JsonNode root = objectCodec.readTree(jp);

		// use type information to retrieve the correct deserializer
		JsonNode typeNode = root.get("type");
		if (typeNode == null || typeNode.isNull()) {
			throw new IOException("No IOObject type was found for deserializer. Insure that a 'type' json property is provided.");
		}

		if (typeNode.asText().equals(ExampleSet.class.getName())) {
			// The original parser is already consumed, so a TreeTraversingParser replays the read
			// tree for the delegate.
			return new ExampleSetDeserializer(ExampleSet.class).deserialize(new TreeTraversingParser(root, jp.getCodec()), ctxt);
		} else {
			throw new IOException("No valid IOObject deserializer was found for type " + typeNode.asText());
		}

	}


}
