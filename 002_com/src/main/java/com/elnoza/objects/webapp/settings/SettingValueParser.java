/*
 * Turns a Jackson JsonNode tree into setting values recursively. Scalar nodes become leaf values,
 * arrays become a ListSettingValue, and every other node is read as an object into a
 * ComplexSettingValue.
 */
package com.elnoza.objects.webapp.settings;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class SettingValueParser {

    public static AbstractSettingValue parse(JsonNode toParse) throws IOException {
        AbstractSettingValue value;
        if (toParse.isValueNode()) {
            switch (toParse.getNodeType()) {
                case BOOLEAN:
                    value = new BooleanSettingValue(toParse.booleanValue());
                    break;
                case NULL:
                    value = new RawSettingValue(null);
                    break;
                case NUMBER:
                    // Integral numbers that fit in an int stay ints and all others become doubles,
                    // so 7 gives an int, while 1.5 and 3000000000 give doubles.
                    if (toParse.isIntegralNumber() && toParse.canConvertToInt()) {
                        value = new RawSettingValue(toParse.intValue());
                    } else {
                        value = new RawSettingValue(toParse.doubleValue());
                    }
                    break;
                // Strings and any other scalar node type are stored as their text form.
                default:
                    value = new StringSettingValue(toParse.asText());
                    break;
            }
        } else if (toParse.isArray()) {
            ListSettingValue array = new ListSettingValue();
            Iterator<JsonNode> it = (toParse.elements());
            while (it.hasNext()) {
                JsonNode el = it.next();
                array.add(parse(el));
            }

            value = array;
        } else {
            ComplexSettingValue object = new ComplexSettingValue();
            // Fields are added in the node's iteration order, and the default map of
            // ComplexSettingValue keeps that order.
            Iterator<Map.Entry<String, JsonNode>> it = (toParse.fields());
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                object.set(entry.getKey(), parse(entry.getValue()));
            }

            value = object;
        }

        return value;
    }
}
