/*
 * Stands in for a setting value that a ComponentOperator produces later. The constructor registers
 * a callback with the generator, and when the callback fires, the result passes through evaluator
 * and is stored. Until then the value is null, so isEmpty returns true.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.annotation.JsonValue;
import com.elnoza.operator.webapp.component.ComponentOperator;

import java.util.function.Function;

public class PlaceholderSettingValue extends AbstractSettingValue {


    private static final long serialVersionUID = 2585484792955060005L;

    private transient AbstractSettingValue value;

    public PlaceholderSettingValue(ComponentOperator generator, Function<AbstractSettingValue, AbstractSettingValue> evaluator) {
        generator.registerObserver((result) -> {
            value = evaluator.apply(result);
        });

    }

    @Override
    public boolean isEmpty() {
        return getValue() == null || getValue().isEmpty();
    }

    @JsonValue
    public AbstractSettingValue getValue() {
        return this.value;

    }

    @Override
    public String toString() {
        return this.value.toString();
    }
}
