/*
 * List parameter of string pairs naming HTML attributes and their values. The no-argument
 * constructor uses the fixed key and description. The four-argument one takes a caller's key and
 * sets expert and optional flags. The static helper turns the stored list string into a
 * ComplexSettingValue.
 */
package com.elnoza.parameter;

import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;

import java.util.List;

/**
 * A parameter type for a hash of HTML attributes which will later added to html components.
 */
public class ParameterTypeHtmlAttributes extends ParameterTypeList {

    private static final String PARAMETER_KEY = "html_attributes";
    private static final String PARAMETER_DESCRIPTION = "a hash of HTML input attributes that will be parsed for the editor components.";
    /**
     * Both pair types are static, so every instance of this parameter shares the same key and
     * value type objects.
     */
    private static final ParameterType PARAMETER_VALUE_TYPE = new ParameterTypeString("attribute_value", "the value of the attribute");
    private static final ParameterType PARAMETER_KEY_TYPE = new ParameterTypeString("html_attribute", "the html attribute");

    /**
     * Creates a new html attribute parameter type with the default key and description.
     */
    public ParameterTypeHtmlAttributes() {
        super(PARAMETER_KEY, PARAMETER_DESCRIPTION, PARAMETER_KEY_TYPE, PARAMETER_VALUE_TYPE, true);
    }

    public ParameterTypeHtmlAttributes(String key, String description, boolean optional, boolean expert) {
        // Uses the four-argument list constructor, then applies the flags through setters instead
        // of a constructor argument.
        super(key, description, PARAMETER_KEY_TYPE, PARAMETER_VALUE_TYPE);
        setExpert(expert);
        setOptional(optional);
    }


    public static ComplexSettingValue transformString2SettingValue(String listString) {
        // Each entry holds the attribute name at index 0 and its value at index 1.
        List<String[]> list = ParameterTypeList.transformString2List(listString);
        ComplexSettingValue result = new ComplexSettingValue();
        // For a list holding ("class", "btn") and ("title", "Hi"), the result receives
        // set("class","btn") then set("title","Hi") in list order.
        list.forEach(entry -> result.set(entry[0], entry[1]));
        return result;
    }

}
