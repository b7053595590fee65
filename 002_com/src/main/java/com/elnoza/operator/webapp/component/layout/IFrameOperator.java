/*
 * Produces an iframe component whose src is the source parameter, set on top of the settings the
 * inherited component operator builds. Disabling is turned off for it.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.operator.webapp.component.AbstractComponentOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator that wraps an iframe.
 */
public class IFrameOperator extends AbstractComponentOperator {
    public static final String PARAMETER_SOURCE = "source";

    public IFrameOperator(OperatorDescription description) {
        super(description);
    }


    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();

        // The source string goes into src exactly as entered.
        component.getComponentSettings().set("view", "iframe").set("src", getParameterAsString(PARAMETER_SOURCE));
        return component;
    }

    @Override
    public boolean isSupportingDisabling() {
        return false;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        ParameterType text = new ParameterTypeString(PARAMETER_SOURCE, "", false);
        types.add(text);
        types.addAll(super.getParameterTypes());
        // Every parameter, including the inherited ones appended just above, is marked non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }
}
