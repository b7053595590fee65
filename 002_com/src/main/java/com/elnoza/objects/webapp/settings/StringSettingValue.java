/*
 * Wraps one string as a setting value: Jackson writes it as the bare string through the annotated
 * getter, and emptiness is judged on that string.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A text setting, written as a JSON string. It is empty where the text is null or empty.
 */
public class StringSettingValue extends AbstractSettingValue {

    private static final long serialVersionUID = -2470466245384938131L;

    private final String value;

    public StringSettingValue(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public boolean isEmpty() {
        return value == null || value.isEmpty();
    }

    /**
     * Returns the wrapped text itself, so it gives null where the value is null.
     */
    @Override
    public String toString() {
        return value;
    }
}
