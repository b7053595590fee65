/*
 * Multiple-selection parameter created with no fixed choices; its options come from the shared
 * WebAppVariablesProvider instance set on the inherited provider field.
 */
package com.elnoza.parameter;

import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;

public class ParameterTypeWebAppVariables extends ParameterTypeMultipleSelection {

    public ParameterTypeWebAppVariables(String key, String description) {
        super(key, description, new String[0]);
        this.provider = WebAppVariablesProvider.getInstance();
    }


}
