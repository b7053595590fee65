package com.elnoza.webapp.backend.formatter;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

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
}
