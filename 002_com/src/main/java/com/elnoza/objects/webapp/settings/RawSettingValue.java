/*
 * Carries an object whose text goes into generated JSON verbatim. The nested Serializer,
 * registered through @JsonSerialize, writes it with writeRawValue, so Jackson neither quotes nor
 * escapes it and the text must already be valid JSON.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;

/**
 * A setting written into the page's JSON as it is: a number, a literal or JSON text; null where
 * the value is null. It is empty where the value is null or has an empty text.
 */
@JsonSerialize(using = RawSettingValue.Serializer.class)
public class RawSettingValue extends AbstractSettingValue {

    private static final long serialVersionUID = 4182648032175614235L;

    private final Object value;

    public RawSettingValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean isEmpty() {
        // The check works on the text, so any object whose toString is empty counts the same as
        // null.
        return value == null || value.toString().isEmpty();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    /** Writes the value's text unquoted. */
    public static class Serializer extends JsonSerializer<RawSettingValue> {

        @Override
        public void serialize(RawSettingValue setting, JsonGenerator generator, SerializerProvider provider) throws IOException {
            // A null value is written as JSON null, since writeRawValue needs text to write.
            if (setting.value == null) {
                generator.writeNull();
            } else {
                generator.writeRawValue(setting.value.toString());
            }
        }
    }
}
