/*
 * Turns the base text editor into a checkbox by replacing the view and adding the values sent for
 * the checked and unchecked states.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

public class CheckboxOperator extends AbstractEditorComponentOperator {

    public static final String WEBIX_ATTRIBUTE_CHECKED_VALUE = "checkValue";
    public static final String WEBIX_ATTRIBUTE_UNCHECKED_VALUE = "uncheckValue";
    public static final String PARAMETER_TYPE_CHECKED_VALUE = "checked_value";
    public static final String PARAMETER_TYPE_UNCHECKED_VALUE = "unchecked_value";


    public CheckboxOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        EditorComponentObject component = super.generateComponent();
        // Runs after the base class, so "checkbox" replaces its "text" view; checkValue and
        // uncheckValue are written only when non-empty.
        component.getComponentSettings().set("view", "checkbox")
                .setIfNotEmpty(WEBIX_ATTRIBUTE_CHECKED_VALUE, getParameterAsString(PARAMETER_TYPE_CHECKED_VALUE))
                .setIfNotEmpty(WEBIX_ATTRIBUTE_UNCHECKED_VALUE, getParameterAsString(PARAMETER_TYPE_UNCHECKED_VALUE));
        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // The defaults "true" and "false" are plain strings, and both parameters come before the
        // inherited ones in the list.
        types.add(new ParameterTypeString(PARAMETER_TYPE_CHECKED_VALUE, "", "true", true));
        types.add(new ParameterTypeString(PARAMETER_TYPE_UNCHECKED_VALUE, "", "false", true));

        // add all other parameters for the action, tooltip and helper parameter
        types.addAll(super.getParameterTypes());

        return types;
    }

    @Override
    protected boolean isSupportingPlaceholder() {
        return false;
    }

}
