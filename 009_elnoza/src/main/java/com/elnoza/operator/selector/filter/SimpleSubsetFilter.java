/*
 * Keeps items whose toString() is one of the names chosen in the "items" multiple-selection
 * parameter. init splits that parameter's string with
 * ParameterTypeMultipleSelection.transformString2List and adds the names to itemsKeys, and accept
 * then does a set lookup. getProvider supplies the selectable options to the parameter type and is
 * empty here.
 */
package com.elnoza.operator.selector.filter;

import com.elnoza.gui.parameter.ParameterTypeMultipleSelection;
import com.elnoza.gui.parameter.provider.OptionsProvider;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple filter that selects the items whose names are contained in {@code itemsKeys}.
 */
public class SimpleSubsetFilter<T> implements SubsetFilter<T> {

    public static final String PARAMETER_ITEMS = "items";

    public OptionsProvider getProvider() {
        return Collections::emptyList;
    }

    /**
     * init only adds to this set and never clears it, so calling init again keeps the earlier
     * names, and duplicate names collapse into one entry.
     */
    protected final HashSet<String> itemsKeys = new HashSet<>();


    @Override
    public void init(Operator operator) throws UserError {
        itemsKeys.addAll(ParameterTypeMultipleSelection.transformString2List(operator.getParameterAsString(PARAMETER_ITEMS)));
    }

    @Override
    public boolean accept(T item) {
        // The comparison is exact and case-sensitive on the string form: an item named "a" is
        // rejected if only "A" was selected.
        return itemsKeys.contains(item.toString());
    }

    @Override
    public String getKey() {
        return "subset";
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        List<ParameterType> types = new LinkedList<>();
        ParameterType type = new ParameterTypeMultipleSelection(PARAMETER_ITEMS, "The items that should be selected.", getProvider());
        type.setExpert(false);
        types.add(type);
        return types;
    }
}
