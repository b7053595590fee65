/*
 * Builds the settings of a single-input web app control and declares the parameters that drive
 * them. generateComponent starts from the settings made by the superclass and adds label, sizing,
 * read-only, required, HTML attribute and alignment settings. It then binds the value to a web app
 * variable or to a form object attribute, and finally hands the collected actions to
 * setEventActions under one default event. getParameterTypes declares the matching parameters and
 * hides some of them depending on whether the operator sits inside a form, which both methods find
 * out by walking the parent chain. Subclasses replace the view and turn features off through the
 * isSupporting hooks.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.settings.BooleanSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.operator.webapp.component.layout.FormOperator;
import com.elnoza.parameter.ParameterTypeHtmlAttributes;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.parameter.WebAppObjectMetaDataProvider;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppExpression;
import com.elnoza.webapp.actions.SetVariableAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses call super.generateComponent() first and then overwrite "view" and add their own
 * keys, so the "text" view set here is only the fallback for editors that keep it.
 */
public abstract class AbstractEditorComponentOperator extends AbstractControlComponentOperator {

    public static final String PARAMETER_ALIGN = "align";

    public static final String PARAMETER_ATTRIBUTES = "html_attributes";

    public static final String PARAMETER_AUTO_WIDTH = "auto_width";

    public static final String PARAMETER_BOTTOM_LABEL = "bottom_label";

    public static final String PARAMETER_BOTTOM_PADDING = "bottom_padding";

    public static final String PARAMETER_LABEL = "label";
    public static final String PARAMETER_LABEL_WIDTH = "label_width";
    public static final String PARAMETER_LABEL_ALIGN = "label_align";
    public static final String PARAMETER_LABEL_POSITION = "label_position";
    public static final String PARAMETER_INPUT_WIDTH = "input_width";
    public static final String PARAMETER_BIND_TO = "bind_to";
    public static final String PARAMETER_REFLECT_CHANGES_DIRECTLY = "reflect_changes_directly";
    public static final String PARAMETER_META_DATA_ATTRIBUTE = "attribute";
    public static final String PARAMETER_PLACEHOLDER = "placeholder";
    public static final String PARAMETER_READONLY = "readonly";
    public static final String PARAMETER_REQUIRED = "required";
    public static final String PARAMETER_DEFAULT_VALUE = "default_value";

    /**
     * Passes EditorComponentObject as the component class, the same type generateComponent
     * returns.
     */
    public AbstractEditorComponentOperator(OperatorDescription description) {
        super(description, EditorComponentObject.class);
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        // Wraps the component built by the superclass; its settings, including any "actions"
        // entry, are read and extended below.
        EditorComponentObject component = new EditorComponentObject(super.generateComponent());

        // labelWidth and inputWidth are written only when auto_width is off, and auto_width
        // defaults to true, so by default neither key appears. readonly is skipped for subclasses
        // whose isSupportingReadOnly returns false, and required appears only when a form ancestor
        // exists. placeholder and align are left out when their values are empty.
        component.getComponentSettings().set("view", "text")
        // add label configuration
                .set("label", getParameterAsTranslatedString(PARAMETER_LABEL))
                .set("labelAlign", getParameterAsString(PARAMETER_LABEL_ALIGN))
                .set("labelPosition", getParameterAsString(PARAMETER_LABEL_POSITION))
                .setIf(!getParameterAsBoolean(PARAMETER_AUTO_WIDTH), "labelWidth",
                        getParameterAsString(PARAMETER_LABEL_WIDTH))
                .setIf(!getParameterAsBoolean(PARAMETER_AUTO_WIDTH), "inputWidth",
                        getParameterAsString(PARAMETER_INPUT_WIDTH))
                .setIfNotEmpty("placeholder", getParameterAsTranslatedString(PARAMETER_PLACEHOLDER))
                .setIf(isSupportingReadOnly(), "readonly",
                        new BooleanSettingValue(getParameterAsBoolean(PARAMETER_READONLY)))
                .setIf(isInForm(), "required", new BooleanSettingValue(getParameterAsBoolean(PARAMETER_REQUIRED)))
                .set("attributes",
                        ParameterTypeHtmlAttributes.transformString2SettingValue(getParameter(PARAMETER_ATTRIBUTES)))
                .setIfNotEmpty("align", getParameterAsString(PARAMETER_ALIGN));

        // if this operator supports variable binding
        if (isSupportingVariableBinding()) {
            // set components value to the defined variable
            component.getComponentSettings()
                    .setIfNotEmpty("value",
                            WebAppExpression.toWebAppVariableReference(getParameterAsString(PARAMETER_BIND_TO), true))
                    .setIfNotEmpty("name", getParameterAsString(PARAMETER_BIND_TO));
        }

        // if this operator supports object attribute binding
        if (isSupportingObjectAttributeBinding()) {
            // Runs after the variable block, so when both bindings are supported and the values
            // are non-empty, the default value and attribute name written here replace the
            // variable reference and variable name just set.
            component.getComponentSettings()
                    .setIfNotEmpty("value", getParameterAsTranslatedString(PARAMETER_DEFAULT_VALUE))
                    .setIfNotEmpty("name", getParameterAsString(PARAMETER_META_DATA_ATTRIBUTE));
        }

        // take over the already defined actions and remove them from the settings
        ListSettingValue actions = component.getComponentSettings().get("actions") != null
                ? (ListSettingValue) component.getComponentSettings().get("actions")
                : new ListSettingValue();
        // The actions found in the superclass settings (or an empty list if there were none) are
        // taken out here and handed to setEventActions at the end, together with the bind action
        // and the event from getActionsDefaultEvent.
        component.getComponentSettings().unset("actions");

        // if it supports variable binding, then add the action to set the value to a variable
        if (isSupportingVariableBinding() && isParameterSet(PARAMETER_BIND_TO)) {
            // add set variable on change actions
            ComplexSettingValue setValueAction = new SetVariableAction(new Variable(getParameterAsString(PARAMETER_BIND_TO)),
                    "{0}").asSettingValue();
            // With reflect_changes_directly on, the action carries "direct": true; with it off,
            // the key is absent rather than false.
            if (getParameterAsBoolean(PARAMETER_REFLECT_CHANGES_DIRECTLY)) {
                // mark the action
                setValueAction.set("direct", true);
            }
            // add it to the first position in the list of actions
            actions.addFirst(setValueAction);
        }
        // Called last so that the list already holds the set-variable action in first position.
        setEventActions(component.getComponentSettings(), getActionsDefaultEvent(), actions);
        return component;
    }

    /**
     * 
     * @return the default event for the actions of this editor component, add more
     *         customization (i.e calling it from the overridden method).<br/>
     *         <b>By default, the default event is the change event.</b>
     * 
     */
    protected String getActionsDefaultEvent() {
        return WebixResources.WebixEvents.Change.toString();
    }


    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<>();

        // The check runs each time the condition is evaluated, not when it is created, so it
        // follows later moves of the operator into or out of a form; used for default_value and
        // required.
        ParameterCondition conditionInForm = new ParameterCondition(getParameterHandler(), false) {

            @Override
            public boolean isConditionFullfilled() {
                return isInForm();
            }
        };

        // Complement of conditionInForm: bind_to and reflect_changes_directly are shown only when
        // the operator has no form ancestor.
        ParameterCondition conditionNotInForm = new ParameterCondition(getParameterHandler(), true) {

            @Override
            public boolean isConditionFullfilled() {
                return !isInForm();
            }

        };

        // The label is read translated in generateComponent and may contain HTML.
        ParameterType label = new ParameterTypeString(PARAMETER_LABEL,
                "Defines text of the label component.(it can contain HTML also)");
        label.setExpert(false);
        label.setOptional(true);
        types.add(label);

        types.add(new ParameterTypeStringCategory(PARAMETER_LABEL_POSITION,
                "Defines label position related to the input field.", new String[] { "left", "top" }, "left", false));

        types.add(new ParameterTypeStringCategory(PARAMETER_LABEL_ALIGN,
                "Defines label alignment towards its container.", new String[] { "left", "right", "center" }, "left",
                false));

        // Range 0 to 600 with default 80. It is tied to auto_width, matching generateComponent,
        // which writes labelWidth only when auto_width is off.
        ParameterType labelWidth = new ParameterTypeInt(PARAMETER_LABEL_WIDTH,
                "Defines the width of the label proceeding the input area."
                        + "(this width will be cut out from the total width of the component)",
                0, 600, 80);
        labelWidth.setExpert(true);
        labelWidth.setOptional(true);
        labelWidth.registerDependencyCondition(
                new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_WIDTH, true, false));

        types.add(labelWidth);

        // Same range and auto_width dependency as the label width, but with no default value.
        ParameterType inputWidth = new ParameterTypeInt(PARAMETER_INPUT_WIDTH,
                "Defines the width of the input area."
                        + "(this width will be cut out from the total width of the component)",
                0, 600);
        inputWidth.setExpert(true);
        inputWidth.setOptional(true);
        inputWidth.registerDependencyCondition(
                new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_WIDTH, true, false));

        types.add(inputWidth);

        // Its default "left" is non-empty, so generateComponent writes align unless a user clears
        // it.
        ParameterType alignment = new ParameterTypeStringCategory(PARAMETER_ALIGN,
                "The alignment of the control within the parent container", new String[] { "left", "center", "right" },
                "left", false);
        alignment.setOptional(false);
        alignment.setExpert(false);
        types.add(alignment);

        // Defaults to true, so the two width parameters above have no effect until a user turns it
        // off.
        types.add(new ParameterTypeBoolean(PARAMETER_AUTO_WIDTH,
                "Enables automatic size of the component depending on it's content.",
                true));

        if (isSupportingObjectAttributeBinding()) {
            ParameterTypeWebAppObjectAttribute paramAttribute = new ParameterTypeWebAppObjectAttribute(
                    PARAMETER_META_DATA_ATTRIBUTE, "WebApp Object attribute to bind the value of this component with.",
                    getFormMetadataProvider(), true);
            paramAttribute.setExpert(false);
            // The provider passed to the constructor is null if no form ancestor existed when the
            // types were built. This condition fills it in lazily the first time it is evaluated
            // with the provider still null, and then shows the parameter only inside a form.
            paramAttribute.registerDependencyCondition(new ParameterCondition(getParameterHandler(), true) {

                @Override
                public boolean isConditionFullfilled() {
                    if (paramAttribute.getMetaDataProvider() == null)
                        paramAttribute.setProvider(getFormMetadataProvider());
                    return isInForm();

                }

            });
            types.add(paramAttribute);

            // Has an empty description; with attribute binding on, its translated value becomes
            // the component's "value".
            ParameterTypeString paramDefault = new ParameterTypeString(PARAMETER_DEFAULT_VALUE, "");
            paramDefault.registerDependencyCondition(conditionInForm);
            types.add(paramDefault);
        }

        if (isSupportingVariableBinding()) {
            // Suggestions come from WebAppVariablesSuggestionProvider. The chosen name becomes
            // both the component name and the target of the prepended SetVariableAction.
            ParameterType bindTo = new ParameterTypeSuggestion(PARAMETER_BIND_TO,
                    "The WebApp Variable to bind the component value with.(two-way binding)",
                    new WebAppVariablesSuggestionProvider());
            bindTo.registerDependencyCondition(conditionNotInForm);

            types.add(bindTo);

            ParameterType direct = new ParameterTypeBoolean(PARAMETER_REFLECT_CHANGES_DIRECTLY,
                    "Check thi box if you want to directly reflect any changes of this component value to the Server.",
                    false, true);
            direct.registerDependencyCondition(conditionNotInForm);
            types.add(direct);

        }

        // Shown only inside a form, which matches generateComponent writing required only when
        // isInForm holds.
        ParameterType required = new ParameterTypeBoolean(PARAMETER_REQUIRED,
                "Marks input as required saying that it must be filled out before submitting the form.", false, false);
        required.registerDependencyCondition(conditionInForm);
        types.add(required);

        types.add(new ParameterTypeBoolean(PARAMETER_READONLY,
                "Configures read-only mode for the input.A read-only input field cannot be modified"
                        + " (however, a user can tab to it, highlight it, and copy the text from it).",
                false, true));

        if (isSupportingPlaceholder()) {
            types.add(new ParameterTypeString(PARAMETER_PLACEHOLDER,
                    "The placeholder attribute specifies a short hint that describes the expected value of an input field"
                            + " (e.g. a sample value or a short description of the expected format)."
                            + " The short hint is displayed in the input field before the user enters a value.",
                    true, true));
        }

        // The raw string is converted by ParameterTypeHtmlAttributes.transformString2SettingValue
        // when generateComponent writes "attributes".
        types.add(new ParameterTypeHtmlAttributes(PARAMETER_ATTRIBUTES, "", true, true));

        // add all other parameters for the action, tooltip and helper parameter
        types.addAll(super.getParameterTypes());
        return types;
    }

    /**
     * 
     * @return true if this operator is contained within a form.
     */
    protected boolean isInForm() {
        return getContainingForm() != null;
    }

    /**
     * @return Will return the containing form of this operator.
     */
    protected FormOperator getContainingForm() {
        // Tests each parent in turn, so the nearest enclosing FormOperator wins when forms are
        // nested; reaching the root, whose parent is null, without a match gives null.
        Operator operator = this;
        while (operator.getParent() != null) {
            if (operator.getParent() instanceof FormOperator) {
                return (FormOperator) operator.getParent();
            }
            operator = operator.getParent();
        }
        return null;
    }

    /**
     * @return the metadata provider defined by the surrounding form of this operator.
     */
    protected WebAppObjectMetaDataProvider getFormMetadataProvider() {
        // Same walk as getContainingForm. Returns null when there is no form ancestor.
        Operator operator = this;
        while (operator.getParent() != null) {
            if (operator.getParent() instanceof FormOperator) {
                FormOperator formOperator = (FormOperator) operator.getParent();
                // The nearest form's provider is returned as is and can itself be null, which
                // GenericEditorOperator checks before using it.
                return formOperator.getWebAppObjectMetaDataProvider();
            }
            operator = operator.getParent();
        }
        return null;
    }

    @Override
    public boolean isSupportingTooltip() {
        return true;
    }

    /**
     * Returning false removes the bind_to and reflect_changes_directly parameters, the variable
     * value and name settings, and the set-variable action.
     */
    protected boolean isSupportingVariableBinding() {
        return true;
    }

    /**
     * Returning false removes the attribute and default_value parameters and the value and name
     * settings taken from them.
     */
    protected boolean isSupportingObjectAttributeBinding() {
        return true;
    }

    /**
     * Returning false removes the placeholder parameter; CheckboxOperator and
     * NumericalEditorOperator do so.
     */
    protected boolean isSupportingPlaceholder() {
        return true;
    }

    /**
     * Returning false only leaves out the readonly setting; the readonly parameter is still
     * declared.
     */
    protected boolean isSupportingReadOnly() {
        return true;
    }

}
