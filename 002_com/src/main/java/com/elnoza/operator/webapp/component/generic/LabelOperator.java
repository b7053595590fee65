/*
 * Builds a web app component that renders the content parameter as a template view, so the text,
 * which may be raw HTML, goes into the page as given. generateComponent starts from the inherited
 * component settings and sets view, autoheight and template on them. getParameterTypes lists this
 * operator's two parameters ahead of the inherited ones.
 */
package com.elnoza.operator.webapp.component.generic;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.operator.webapp.component.AbstractComponentOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.TextType;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator that shows generic content in a template view. Supports raw HTML.
 */
public class LabelOperator extends AbstractComponentOperator {
    public static final String PARAMETER_CONTENT = "content";
    public static final String PARAMETER_FILL_SPACE = "fill_space";

    public LabelOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();
        // The content is read through the translated getter, so the template receives the
        // translated text rather than the raw parameter value.
        String content = getParameterAsTranslatedString(PARAMETER_CONTENT);

        // autoheight is the negation of fill_space: with fill_space unchecked, autoheight becomes
        // true and the view takes its height from its content.
        component.getComponentSettings().set("view", "template").set("autoheight", !getParameterAsBoolean(PARAMETER_FILL_SPACE))
                .set("template", content);

        return component;
    }

    @Override
    public boolean isSupportingDisabling() {
        // Disabling is switched off here, while hiding and tooltips stay available.
        return false;
    }

    @Override
    public boolean isSupportingHiding() {
        return true;
    }

    @Override
    public boolean isSupportingTooltip() {
        return true;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        types.add(new ParameterTypeText(PARAMETER_CONTENT, "The content that is shown in the web application. Can be raw HTML.", TextType.HTML, false));
        types.add(new ParameterTypeBoolean(PARAMETER_FILL_SPACE, "", false, true));
        types.addAll(super.getParameterTypes());
        return types;
    }
}
