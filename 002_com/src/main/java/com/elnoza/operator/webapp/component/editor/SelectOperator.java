/*
 * Builds the settings for a dropdown editor component whose options come either from a
 * hand-entered list of id/value pairs or from a published web app object loaded by URL.
 * generateComponent starts from the parent's component, picks the view from the editable flag,
 * then branches on the static flag. getParameterTypes declares the matching parameters and ties
 * the source-related ones and the manual list to conditions on that flag. suggestListOptions
 * serializes the remote-options configuration and needs the component id so the options body can
 * name its owning component.
 */
package com.elnoza.operator.webapp.component.editor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.webapp.WebAppExpression;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 
 * Select Operator that mimics the HTML select using webix combo box
 * 
 */
public class SelectOperator extends AbstractEditorComponentOperator {

    /**
     * List parameter whose rows each hold one option; generateComponent reads a row as an array,
     * index 0 becoming "id" and index 1 becoming "value".
     */
    public static final String PARAMETER_OPTIONS = "options";

    /**
     * Column keys of each row in the options list: the option id first, then its displayed value.
     */
    public static final String PARAMETER_OPTIONS_KEY = "option_id";
    public static final String PARAMETER_OPTIONS_VALUE = "option_value";

    /**
     * True renders the writable "combo" view, false the "richselect" view.
     */
    public static final String PARAMETER_EDITABLE_INPUT = "editable";

    /**
     * Switches between the manual options list and options loaded from a source object.
     */
    public static final String PARAMETER_IS_STATIC = "static";

    public static final String PARAMETER_OPTIONS_SOURCE = "options_source";

    /**
     * Both attribute names are passed to suggestListOptions: the label feeds the display template
     * and the filter, the value feeds valueFrom and the filter.
     */
    public static final String PARAMETER_LABEL_ATTRIBUTE = "option_label_attribute";
    public static final String PARAMETER_VALUE_ATTRIBUTE = "option_value_attribute";
    public static final String PARAMETER_REMOVE_DUPLICATES = "remove_duplicates";

    public SelectOperator(final OperatorDescription description) {
        super(description);
    }

    /**
     * In the non-static branch an existing non-empty "id" setting is reused; otherwise a generated
     * id is written back into the settings and also passed on as masterComponent, so the options
     * body and the rendered component share the same id.
     */
    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        // The settings below are added onto the component produced by the parent class.
        EditorComponentObject component = super.generateComponent();

        // selector type - combo = writable - or richselect = readonly
        component.getComponentSettings().set("view", getParameterAsBoolean(PARAMETER_EDITABLE_INPUT) ? "combo" : "richselect");
        // if options are added by the user manually
        if (getParameterAsBoolean(PARAMETER_IS_STATIC)) {
            // set them
            List<AbstractSettingValue> options = getParameterList(PARAMETER_OPTIONS).stream()
                    .map(it -> new ComplexSettingValue().set("id", it[0]).set("value", it[1]))
                    .collect(Collectors.toList());
            // Example: rows [a, Apple] and [b, Banana] become the list [{id: a, value: Apple},
            // {id: b, value: Banana}].
            component.getComponentSettings().set("options", new ListSettingValue().addAll(options));
        }
        // if options should be loaded from a webapp object
        else {
            // check if the component has the ID set on WebixConfig
            AbstractSettingValue settingValue = component.getComponentSettings().get("id");
            // the ID of the current comp. or a generated one
            String componentId = settingValue != null && !settingValue.isEmpty() ? settingValue.toString()
                    : ComponentOperator.generateID();
            // if not set on Webixconfig
            if (settingValue == null || settingValue.isEmpty()) {
                // set to the generated ID
                component.getComponentSettings().set("id", componentId);
            }
            // set the options
            component.getComponentSettings()
                    .setIfNotEmpty("options", suggestListOptions(componentId, getParameterAsString(PARAMETER_VALUE_ATTRIBUTE),
                            getParameterAsString(PARAMETER_LABEL_ATTRIBUTE),
                            WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_OPTIONS_SOURCE)),
                            getParameterAsBoolean(PARAMETER_REMOVE_DUPLICATES)));
        }

        return component;

    }

    /**
     * Own parameters are built first and the parent's are appended at the end.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // toggling between static values and values from an existing web app object
        ParameterTypeBoolean isStatic = new ParameterTypeBoolean(PARAMETER_IS_STATIC, "If you want to define the options per hand", false, false);
        types.add(isStatic);

        // options source object
        ParameterTypeWebAppObject optionsSourceObject = new ParameterTypeWebAppObject(PARAMETER_OPTIONS_SOURCE,
                "Name of a published WebAppObject which will be the source of this select's options.", this, true);
        // The source object and both attribute parameters register the same condition on the
        // static flag; the manual options list registers one whose last argument is true instead.
        optionsSourceObject.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_IS_STATIC, true, false));
        types.add(optionsSourceObject);

        // value attribute - serves as the id and the value variable
        ParameterTypeWebAppObjectAttribute valueAttributeParameter = new ParameterTypeWebAppObjectAttribute(PARAMETER_VALUE_ATTRIBUTE,
                "Name of the object's attribute which will be used as the real value of the option that will be assigned to the \"bind to\" variable .",
                optionsSourceObject.getMetaDataProvider(), true);
        // Both attribute parameters take the source parameter's metadata provider, so their
        // attribute choices are linked to the object chosen there.
        valueAttributeParameter.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_IS_STATIC, true, false));
        types.add(valueAttributeParameter);

        // label attribute - that can contain expression or a simple attribute and serves as the
        // displayed text
        ParameterTypeWebAppObjectAttribute labelAttributeParameter = new ParameterTypeWebAppObjectAttribute(PARAMETER_LABEL_ATTRIBUTE,
                "Name of the object's attribute which will be used to display each option.", optionsSourceObject.getMetaDataProvider(), true);
        labelAttributeParameter.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_IS_STATIC, true, false));
        types.add(labelAttributeParameter);

        // options
        ParameterType optionsParameter = new ParameterTypeList(PARAMETER_OPTIONS, "Sets the options to choose from",
                new ParameterTypeString(PARAMETER_OPTIONS_KEY, ""), new ParameterTypeString(PARAMETER_OPTIONS_VALUE, ""));
        // The manual list may be left empty and is shown as a non-expert parameter.
        optionsParameter.setOptional(true);
        optionsParameter.setExpert(false);
        optionsParameter.registerDependencyCondition(new BooleanParameterCondition(this.getParameterHandler(), PARAMETER_IS_STATIC, true, true));
        types.add(optionsParameter);

        // editable select
        types.add(new ParameterTypeBoolean(PARAMETER_EDITABLE_INPUT, "Render an editable or a non-editable text input", false));
        types.add(new ParameterTypeBoolean(PARAMETER_REMOVE_DUPLICATES, "Enable automatic removal of duplicate values in the data.", false, true));
        types.addAll(super.getParameterTypes());
        return types;
    }

    /**
     * Builds a body with preprocessing on, the owning component id, the duplicate flag, the value
     * attribute, a template derived from the label attribute, and the URL that generateComponent
     * derives from the source object name; the filter is a RawSettingValue text, e.g. label "name"
     * and value "code" give owc.utils.filters.simple(['name','code']).
     */
    public static RawSettingValue suggestListOptions(String id, String valueAttribute, String labelAttribute, String url, boolean removeDuplicates) {
        ComplexSettingValue options = new ComplexSettingValue()
                .set("body",
                        new ComplexSettingValue().set("preprocessing", true).set("masterComponent", id).set("removeDuplicates", removeDuplicates)
                                .set("valueFrom", valueAttribute)
                                .set("template", WebAppExpression.toWebixDataAttributeSelector(labelAttribute))
                                .set("url", url))
                .set("filter", new RawSettingValue(
                        String.format("owc.utils.filters.simple(['%s','%s'])", labelAttribute, valueAttribute)));
        // A JsonProcessingException does not propagate; the caller gets a RawSettingValue holding
        // null instead.
        try {
            return new RawSettingValue(options.asJSON());
        } catch (JsonProcessingException e) {
            return new RawSettingValue(null);
        }

    }
}
