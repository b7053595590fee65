/*
 * Wraps one boolean setting; @JsonValue on getValue makes Jackson write it as a bare true or
 * false.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.annotation.JsonValue;

public class BooleanSettingValue extends AbstractSettingValue {

    private static final long serialVersionUID = -4619245157683066689L;

    private boolean value;

    public BooleanSettingValue(boolean value) {
        this.value = value;
    }

    @JsonValue
    public boolean getValue() {
        return this.value;
    }
}
