/*
 * Base for components whose content comes from a named WebApp object. getParameterTypes puts the
 * data-object parameter first and then appends the parent's parameters. generateComponent extends
 * the parent's component by writing that object name and the tooltip parameter into its settings.
 * Subclasses call super in both methods and build on the result: they add more settings, or insert
 * parameters at fixed indices right after the data-object parameter.
 */
package com.elnoza.operator.webapp.component.data;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.operator.webapp.component.AbstractComponentOperator;
import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.List;

/**
 * AbstractDataComponent provides the basic implementation for all components that retrieve their
 * data from webapp objects.
 */
public abstract class AbstractDataComponentOperator extends AbstractComponentOperator {

    public static final String PARAMETER_DATA_OBJECT_NAME = "webapp_object_name";
    public static final String PARAMETER_VARIABLE_NAME = "webapp_variable_name";

    public AbstractDataComponentOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();
        // Both values go through setIfNotEmpty, under the keys owc_webapp_object_name and tooltip.
        component.getComponentSettings()
                .setIfNotEmpty("owc_webapp_object_name", getParameterAsString(PARAMETER_DATA_OBJECT_NAME))
                .setIfNotEmpty("tooltip", getParameterAsString("tooltip"));
        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // The data-object parameter is added first, so it sits at index 0. Subclasses insert their
        // own parameters from index 1 on, counting on this position.
        types.add(new ParameterTypeWebAppObject(PARAMETER_DATA_OBJECT_NAME,
                "Name of the WebApp object to be used as source for this component data. The specified data object needs to be created previously using the <b>Publish as Web App Object</b> operator.",
                this, false));
        types.addAll(super.getParameterTypes());
        return types;
    }
}
