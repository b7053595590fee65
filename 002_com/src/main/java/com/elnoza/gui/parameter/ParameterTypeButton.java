/*
 * Wraps a ResourceAction as a parameter type without a value, which ButtonValueCellEditor shows as
 * a clickable button.
 */
package com.elnoza.gui.parameter;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.parameter.ParameterTypeSingle;

/**
 * A parameter shown as a button that runs an action; it holds no value.
 */
public class ParameterTypeButton extends ParameterTypeSingle {

    private static final long serialVersionUID = 5418349160713428510L;

    /**
     * Transient, so the action is left out of serialization and is null in a deserialized copy.
     */
    private final transient ResourceAction action;

    public ParameterTypeButton(String key, String description, ResourceAction action) {
        super(key, description);
        this.action = action;
        setOptional(true);
    }

    public ResourceAction getAction() {
        return action;
    }
}
