/*
 * Holds an ordered list of setting values, which are added through chained add methods and read
 * back as a read-only view. The nested Serializer writes the list as a bare JSON array of its
 * items. getAllSecrets gathers this value's secrets plus those of each item.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@JsonSerialize(using = ListSettingValue.Serializer.class)
public class ListSettingValue extends AbstractSettingValue {

    private static final long serialVersionUID = -5819108553880184870L;

    private List<AbstractSettingValue> settings = new LinkedList<>();


    /**
     * With no arguments the list starts empty; the given items are kept in order.
     */
    public ListSettingValue(AbstractSettingValue... item) {
        settings.addAll(Arrays.asList(item));
    }

    public ListSettingValue add(AbstractSettingValue componentSettingValue) {
        settings.add(componentSettingValue);
        return this;
    }

    /**
     * index must lie between 0 and the current size, as List.add requires.
     */
    public ListSettingValue add(int index, AbstractSettingValue componentSettingValue) {
        settings.add(index, componentSettingValue);
        return this;
    }

    public ListSettingValue addAll(Collection<? extends AbstractSettingValue> values) {
        settings.addAll(values);
        return this;
    }

    public void addFirst(AbstractSettingValue setValueAction) {
        settings.add(0, setValueAction);
    }

    /**
     * Serializes the items directly with a pretty printer, giving the same array form as the
     * Serializer.
     */
    public String asJSON() throws JsonProcessingException {
        return new ObjectMapper().disable(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS).writerWithDefaultPrettyPrinter().writeValueAsString(settings);
    }

    @Override
    public boolean isEmpty() {
        return settings.isEmpty();
    }

    /**
     * Callers cannot change the list through this view and must use the add methods instead.
     */
    public List<AbstractSettingValue> getSettings() {
        return Collections.unmodifiableList(settings);
    }


    public static class Serializer extends JsonSerializer<ListSettingValue> {

        @Override
        public void serialize(ListSettingValue listSettingValue, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            jsonGenerator.writeObject(listSettingValue.getSettings());
        }
    }

    @Override
    public Map<String, String> getAllSecrets() {
        Map<String, String> secretsMap = super.getAllSecrets();

        for (AbstractSettingValue entry : settings) {
            secretsMap.putAll(entry.getAllSecrets());
        }

        return secretsMap;
    }

}
