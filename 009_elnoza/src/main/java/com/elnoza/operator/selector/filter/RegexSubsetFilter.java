/*
 * Keeps items whose toString() fully matches a regular expression read from the operator's
 * "regular_expression" parameter. getParameterTypes declares that parameter with a preview list
 * taken from getProvider, which is empty in this class. init must run before accept so that
 * attributeNameRegexp holds a pattern.
 */
package com.elnoza.operator.selector.filter;

import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeRegexp;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RegexSubsetFilter<T> implements SubsetFilter<T> {

    public static final String PARAMETER_REGULAR_EXPRESSION = "regular_expression";

    public OptionsProvider getProvider() {
        return Collections::emptyList;
    }

    private String attributeNameRegexp;

    @Override
    public boolean accept(T item) {
        // String.matches needs the whole string to match, not a substring: the pattern "att.*"
        // accepts "att1" but rejects "xatt1".
        return item.toString().matches(attributeNameRegexp);
    }

    @Override
    public String getKey() {
        return "regex";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        List<ParameterType> types = new LinkedList<>();
        types.add(new ParameterTypeRegexp(PARAMETER_REGULAR_EXPRESSION, "A regular expression for the names of the items which should be kept.", false, false) {
            private static final long serialVersionUID = 8133149560984042644L;

            @Override
            public Collection<String> getPreviewList() {
                // The qualified this reaches the enclosing filter, so a subclass that overrides
                // getProvider feeds its options into the preview.
                return RegexSubsetFilter.this.getProvider().getOptions();
            }
        });
        return types;
    }

    @Override
    public void init(Operator operator) throws UserError {
        attributeNameRegexp = operator.getParameterAsString(PARAMETER_REGULAR_EXPRESSION);
        // A null or empty parameter fails with a UserError carrying code 904, so after a
        // successful init accept never sees a null or empty pattern.
        if (attributeNameRegexp == null || attributeNameRegexp.length() == 0) {
            throw new UserError(operator, 904, "The condition for item names needs a parameter string.");
        }
    }
}
