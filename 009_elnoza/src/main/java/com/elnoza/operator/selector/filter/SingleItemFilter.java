/*
 * Keeps only items whose toString() equals the key read from the "item" parameter.
 * getParameterTypes offers that key as a suggestion parameter, with suggestions drawn from
 * getProvider, which is empty in this class. init stores the chosen key, which accept then
 * compares against.
 */
package com.elnoza.operator.selector.filter;

import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleItemFilter<T> implements SubsetFilter<T> {

    /**
     * The field is not final, so the parameter name can be reassigned at runtime;
     * getParameterTypes and init both read its current value.
     */
    public static String PARAMETER_ITEM_KEY = "item";

    public OptionsProvider getProvider() {
        return Collections::emptyList;
    }

    private String itemKey = null;

    @Override
    public boolean accept(T item) {
        // While itemKey is null, as it is before init, equals returns false for every item, so
        // nothing is accepted.
        return item.toString().equals(itemKey);
    }

    @Override
    public String getKey() {
        return "single";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        List<ParameterType> types = new ArrayList<>();
        // The lambda ignores both of its arguments and calls getProvider on each request, so a
        // subclass that overrides getProvider supplies the suggestions.
        types.add(new ParameterTypeSuggestion(PARAMETER_ITEM_KEY, "The key of the item to get it's value.", (op, pl) -> {
            return getProvider().getOptions();
        }, false));
        return types;
    }

    @Override
    public void init(Operator operator) throws UserError {
        itemKey = operator.getParameterAsString(PARAMETER_ITEM_KEY);
    }
}
