/*
 * Wraps a double setting that may be absent; a null constructor argument marks the value empty.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.solrevex.tools.Tools;

/**
 * ToStringSerializer makes Jackson write the result of toString, so an empty value comes out as an
 * empty JSON string.
 */
@JsonSerialize(using = ToStringSerializer.class)
public class NumericSettingValue extends AbstractSettingValue {

    private double value;
    private boolean isEmpty = false;

    public NumericSettingValue(Double value) {
        if (value == null) {
            isEmpty = true;
        } else {
            this.value = value;
        }
    }

    @Override
    public boolean isEmpty() {
        return isEmpty;
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "";
        }

        return Tools.formatIntegerIfPossible(value);
    }

}
