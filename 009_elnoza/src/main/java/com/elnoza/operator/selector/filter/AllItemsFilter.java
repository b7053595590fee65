/*
 * Accepts every item unconditionally under the key "all" and asks for no parameters, so its init
 * can rely on the interface's empty default.
 */
package com.elnoza.operator.selector.filter;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.Collections;
import java.util.List;

public class AllItemsFilter<T> implements SubsetFilter<T> {

    public static final String NAME = "all";

    @Override
    public boolean accept(T item) {
        return true;
    }

    @Override
    public String getKey() {
        return NAME;
    }

    @Override
    public List<ParameterType> getParameterTypes(ParameterHandler handler) {
        return Collections.emptyList();
    }

    @Override
    public boolean isInvertible() {
        // Overrides the interface default of true, since the complement of this filter would
        // reject every item.
        return false;
    }
}
