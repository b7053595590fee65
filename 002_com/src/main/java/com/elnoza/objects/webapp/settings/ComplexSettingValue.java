/*
 * Holds a named map of child setting values and builds it through chained setters that each return
 * this. The typed set overloads wrap plain values in a matching leaf type. The setIf and
 * setIfNotEmpty variants skip the write when a condition fails or the value is null or empty, and
 * copy, move and extend reuse those checks to carry entries between maps. asJSON writes the tree
 * with Jackson, and getAllSecrets gathers secrets from the children.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ComplexSettingValue extends AbstractSettingValue {

    /**
     * The no-argument constructor keeps this LinkedHashMap, so entries serialize in insertion
     * order; the other constructor uses the caller's map itself, so later changes on either side
     * are shared.
     */
    private HashMap<String, AbstractSettingValue> settings = new LinkedHashMap<>();

    public ComplexSettingValue(HashMap<String, AbstractSettingValue> settings) {
        this.settings = settings;
    }

    public ComplexSettingValue() {
    }

    @Override
    public boolean isEmpty() {
        return settings.isEmpty();
    }

    @JsonAnyGetter
    public HashMap<String, AbstractSettingValue> getSettings() {
        return settings;
    }

    public ComplexSettingValue set(String name, AbstractSettingValue value) {
        settings.put(name, value);
        return this;
    }

    public ComplexSettingValue set(String name, String value) {
        if (value == null) {
            set(name, new RawSettingValue(null));
        } else {
            set(name, new StringSettingValue(value));
        }
        return this;
    }

    public ComplexSettingValue set(String name, boolean value) {
        set(name, new BooleanSettingValue(value));
        return this;
    }

    public ComplexSettingValue set(String name, int value) {
        return set(name, new RawSettingValue(value));
    }

    public ComplexSettingValue set(String name, double value) {
        set(name, new NumericSettingValue(value));
        return this;
    }

    public ComplexSettingValue setIf(boolean condition, String name, AbstractSettingValue value) {
        if (condition)
            set(name, value);
        return this;
    }

    public ComplexSettingValue setIf(boolean condition, String name, String value) {
        return setIf(condition, name, new StringSettingValue(value));
    }

    /**
     * The supplier is called only when the condition holds, so the value is not built otherwise;
     * any exception it throws propagates.
     */
    public ComplexSettingValue setIf(boolean condition, String name, Callable<AbstractSettingValue> valueSupplier) throws Exception {
        if (condition)
            set(name, valueSupplier.call());
        return this;
    }

    public ComplexSettingValue setIfNotEmpty(String name, AbstractSettingValue value) {
        return setIf(value != null && !value.isEmpty(), name, value);
    }

    public ComplexSettingValue setIfNotEmpty(String name, String value) {
        return setIfNotEmpty(name, new StringSettingValue(value));
    }

    public ComplexSettingValue setIfNotEmpty(String name, int value) {
        // Zero counts as empty here, so passing 0 leaves the name unset.
        return setIf(value != 0, name, new RawSettingValue(value));
    }

    public ComplexSettingValue copy(String name, ComplexSettingValue source) {
        return setIfNotEmpty(name, source.get(name));
    }

    public ComplexSettingValue unset(String name) {
        settings.remove(name);
        return this;
    }

    /**
     * The key is removed from this map even when copy skipped it because the value was null or
     * empty, so such a value is dropped rather than moved.
     */
    public ComplexSettingValue move(String key, ComplexSettingValue destination) {
        destination.copy(key, this);
        return this.unset(key);
    }

    public AbstractSettingValue get(String name) {
        return settings.get(name);
    }

    public String asJSON() throws JsonProcessingException {
        return new ObjectMapper().disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS).writerWithDefaultPrettyPrinter().writeValueAsString(this);
    }

    /**
     * Merges other into this map key by key. Missing keys are copied, keys holding complex values
     * on both sides are merged recursively, and other conflicts take other's value only when
     * overwrite is set. Because copy goes through setIfNotEmpty, a null or empty value from other
     * neither adds nor replaces anything: for this {a:{x}} and other {a:{y}, b:{}}, a becomes {x,
     * y} and b stays absent.
     */
    public void extend(ComplexSettingValue other, boolean overwrite) {
        for (String key : other.settings.keySet()) {
            if (get(key) == null) {
                copy(key, other);
            } else if (get(key) instanceof ComplexSettingValue && other.get(key) instanceof ComplexSettingValue) {
                ((ComplexSettingValue) get(key)).extend((ComplexSettingValue) other.get(key), overwrite);
            } else if (overwrite) {
                copy(key, other);
            } else {
                continue;
            }
        }
    }

    @Override
    public String toString() {
        try {
            return asJSON();
        }
        catch (JsonProcessingException e) {
        }
        return "";
    }

    @Override
    public Map<String, String> getAllSecrets() {
        Map<String, String> secretsMap = super.getAllSecrets();

        for (Map.Entry<String, AbstractSettingValue> entry : settings.entrySet()) {
            if (entry.getValue() != null) {
                secretsMap.putAll(entry.getValue().getAllSecrets());
            }
        }

        return secretsMap;
    }

}
