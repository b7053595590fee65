/*
 * Holds another result object as a JSON string, plus the class that can turn that string back into
 * an object. The constructor asks a JsonPayloadResolver for its JSON at once. Later, getData or
 * getDataOrFail creates a fresh instance of the recorded class through its no-argument constructor
 * and calls fromJson on the stored string.
 */
package com.elnoza.objects.webapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.elnoza.webapp.backend.formatter.BeltTableSerializer;
import com.elnoza.webapp.backend.formatter.ExampleSetSerializer;
import com.elnoza.webapp.backend.formatter.IOObjectDeserializer;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.IOException;

public class JsonResultObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 5565375902822057443L;
	/**
	 * JSON captured when this object was built; later changes to the source object do not show up
	 * here.
	 */
	String data;
	/**
	 * The runtime class of the source object, which needs an accessible no-argument constructor
	 * for the getters to work.
	 */
	Class<? extends JsonPayloadResolver> type;

	/**
	 * Implemented by objects that can be stored in a JsonResultObject: toJson writes the object,
	 * and fromJson builds a new one from such text.
	 */
	public interface JsonPayloadResolver {
		IOObject fromJson(String json) throws IOException;

		String toJson();

		default ObjectMapper getMapper() {
			// A new mapper is created per call, with the custom ExampleSet, IOTable and IOObject
			// handlers registered; properties written from getters without a setter (such as a
			// result's name) are skipped when read back.
			return new ObjectMapper().registerModule(getObjectMapperModule())
					.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}

		/**
		 * ExampleSet and IOTable get serializers only, while IOObject values are read back through
		 * the deserializer.
		 */
		static SimpleModule getObjectMapperModule() {
			SimpleModule module = new SimpleModule();
			module.addSerializer(ExampleSet.class, new ExampleSetSerializer());
			module.addSerializer(IOTable.class, new BeltTableSerializer());
			// TODO: Add test to detect the new implementation as well!
			module.addDeserializer(IOObject.class, new IOObjectDeserializer());
			return module;
		}
	}

	/**
	 * Any failure to create the resolver or read the JSON becomes null. Because the cast is
	 * unchecked, a wrong T only fails where the caller uses the result.
	 */
	public <T extends IOObject> T getData() {
		try {
			JsonPayloadResolver resolver = type.newInstance();
			return (T) resolver.fromJson(data);
		} catch (InstantiationException | IllegalAccessException | IOException e) {
			return null;
		}
	}

	/**
	 * Like getData, but creation and read errors reach the caller.
	 */
	public <T extends IOObject> T getDataOrFail() throws IllegalAccessException, InstantiationException, IOException {
		JsonPayloadResolver resolver = type.newInstance();
		return (T) resolver.fromJson(data);
	}

	@Override
	public String toString() {
		// Includes the whole JSON string, which can be long for large data.
		return "JsonResultObject{" +
				"type='" + type.getCanonicalName() + '\'' +
				",\n data=" + data +
				'}';
	}

	/**
	 * Serializes right away and records the argument's runtime class, not the declared interface.
	 */
	public JsonResultObject(JsonPayloadResolver data) {
		super();
		this.data = data.toJson();
		this.type = (Class<? extends JsonPayloadResolver>) data.getClass();
	}

}
