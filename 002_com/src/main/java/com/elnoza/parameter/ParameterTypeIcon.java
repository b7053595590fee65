/*
 * String category parameter that offers WebixResources.ICONS as predefined choices and appends a
 * usage hint with example icon codes to the caller's description.
 */
package com.elnoza.parameter;

import com.elnoza.operator.webapp.component.WebixResources;
import com.solrevex.parameter.ParameterTypeStringCategory;

public class ParameterTypeIcon extends ParameterTypeStringCategory {

    public static final String ADDITIONAL_DESCRIPTION = " You can specify any webix or Font Awesome icon codes. Examples: <ul><li>fas fa-info</li><li>wxi-plus</li></ul>";

    public ParameterTypeIcon(String key, String description) {
        // No default value, so the parameter starts empty unless one is chosen.
        super(key, description + ADDITIONAL_DESCRIPTION, WebixResources.ICONS, null, true);
    }

    public ParameterTypeIcon(String key, String description, String defaultValue) {
        // The given default is passed through unchanged, even when it is not one of the listed
        // icons.
        super(key, description + ADDITIONAL_DESCRIPTION, WebixResources.ICONS, defaultValue, true);
    }
}
