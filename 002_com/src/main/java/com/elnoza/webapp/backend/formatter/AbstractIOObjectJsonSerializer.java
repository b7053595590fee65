/*
 * Jackson serializer base for IOObjects: serialize opens the JSON object and tags it with the name
 * of the handled class, leaving the remaining fields and the closing of the object to subclasses.
 */
package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Base of the serializers that write an IOObject of some class as JSON.
 *
 * @param <T>
 *            the class of objects written
 */
public abstract class AbstractIOObjectJsonSerializer<T> extends StdSerializer<T> {

    private static final long serialVersionUID = -1953417408212574421L;

    protected AbstractIOObjectJsonSerializer(Class<T> objectClass) {
        super(objectClass);
    }

    /**
     * Opens the JSON object of the value and writes its "type" (the class handled), which
     * IOObjectDeserializer reads; subclasses write its other fields after calling this and close it.
     */
    @Override
    public void serialize(T value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // The object is left open here; a subclass that does not write the end of the object
        // leaves the JSON unfinished.
        generator.writeStartObject();
        // handledType is the class given to the constructor, so the tag names that class, not the
        // runtime class of the value.
        generator.writeStringField("type", handledType().getName());
    }
}
