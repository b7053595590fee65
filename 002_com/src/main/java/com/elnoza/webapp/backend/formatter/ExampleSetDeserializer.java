/*
 * Rebuilds an ExampleSet from the JSON layout that ExampleSetSerializer writes: "mapping" gives
 * column keys to attribute names, "types" gives attribute names to value type names, and "data"
 * holds rows keyed by column key. The mapping is read first so that types can be re-keyed by
 * column key. The creator is then built with its columns in mapping order. Each row's fields are
 * set and committed in turn, and finish is called after the last row.
 */
package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.ExampleSet;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A basic implementation of an {@link ExampleSet} deserializer for Jackson.
 * 
 * 
 */
public class ExampleSetDeserializer extends StdDeserializer<ExampleSet> {

	/**
	 * vc is handed to StdDeserializer as the handled type; IOObjectDeserializer passes
	 * ExampleSet.class.
	 */
	public ExampleSetDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public ExampleSet deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		ObjectCodec objectCodec = jp.getCodec();
		// The whole input is read into a tree so that the sections can be looked up by name in any
		// order.
		JsonNode root = objectCodec.readTree(jp);

		// extract mapping information
		JsonNode mappingNode = root.get("mapping");
		LinkedHashMap<String, String> keyToAttributeMap = new LinkedHashMap<>();
		HashMap<String, String> attributeToKeyMap = new HashMap<>();
		// Both directions are kept, e.g. "a0":"age" stores a0 to age in insertion order, which
		// fixes column order, and age to a0 for translating the types section.
		mappingNode.fields().forEachRemaining(mappingEntry -> {
			keyToAttributeMap.put(mappingEntry.getKey(), mappingEntry.getValue().asText());
			attributeToKeyMap.put(mappingEntry.getValue().asText(), mappingEntry.getKey());
		});
		// extract types information, stored by column key
		JsonNode typesNode = root.get("types");
		final Map<String, Integer> attributesTypes = new HashMap<>();
		typesNode.fields().forEachRemaining(typeEntry -> {
			// Types are written under attribute names, so each one is stored under its column key;
			// mapName turns the type name into the ontology value type constant.
			attributesTypes.put(attributeToKeyMap.get(typeEntry.getKey()), Ontology.ATTRIBUTE_VALUE_TYPE.mapName(typeEntry.getValue().asText()));
		});


		// Columns keep the order of "mapping"; values read from the file are not pre-mapped.
		ExampleSetCreator creator = new ExampleSetCreator(keyToAttributeMap.values().toArray(new String[0]),
				keyToAttributeMap.keySet().stream().mapToInt(attributesTypes::get).toArray(), false);

		// read data
		JsonNode dataNode = root.get("data");
		dataNode.forEach(example -> {
			example.fields().forEachRemaining(attributeEntry -> {
				if (!attributeEntry.getKey().equals("id")) {
					JsonNode attribute = attributeEntry.getValue();
					String attributeName = keyToAttributeMap.get(attributeEntry.getKey());
					// A JSON null becomes a missing value; other values are converted by column
					// type, with integer tested before the wider numerical case so whole numbers
					// stay long.
					if (attribute.isNull()) {
						creator.setMissing(attributeName);
					} else {
						Integer type = attributesTypes.get(attributeEntry.getKey());
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NOMINAL)) {
							creator.setValue(attributeName, attribute.asText());
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.INTEGER)) {
							creator.setValue(attributeName, attribute.asLong());
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.NUMERICAL)) {
							creator.setValue(attributeName, attribute.asDouble());
						} else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(type, Ontology.DATE_TIME)) {
							// Date-times are read as ISO-8601 instant strings, as the serializer
							// writes them.
							creator.setValue(attributeName, Date.from(Instant.parse(attribute.asText())));
						}

					}
				}
			});
			// commit row
			creator.commit();
		});

		// The set is built from all committed rows.
		return creator.finish();
	}
}
