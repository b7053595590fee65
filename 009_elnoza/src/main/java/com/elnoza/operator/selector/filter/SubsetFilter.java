package com.elnoza.operator.selector.filter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;

import java.util.List;

/**
 * A subset filter defines certain rules to filter a given item. The filter can be invertible (see
 * {@link #isInvertible()}) if it makes sense to create its complement.
 *
 * @param <I>
 *            the type of the filtered items
 */
public interface SubsetFilter<I> {

    /**
     * Tests if a specific item should be accepted by this filter implementation.
     * 
     * @param item
     *            the item to test.
     * @return <code>true</code> iff the item should be accepted; <code>false</code> otherwise.
     */
    boolean accept(I item);

    /**
     * A simple identifier for this specific subset filter.
     * 
     * @return the key for this filter.
     */
    String getKey();

    /**
     * Returns all parameter types needed by this filter.
     * 
     * @return a list of parameter types necessary for this filter.
     */
    List<ParameterType> getParameterTypes(ParameterHandler handler);


    /**
     * Runs before filtering so an implementation can read its parameters from the operator. It may
     * reject invalid settings with a UserError. The default needs nothing.
     */
    default void init(Operator operator) throws UserError {}

    /**
     * If a filter is <b>invertible</b> it indicates that each item that is accepted can be inverted
     * and is thus not accepted. The default value is <code>true</code>.
     * 
     * @return <code>true</code> if the filter is invertible; <code>false</code> otherwise.
     */
    default boolean isInvertible() {
        // Implementations return false when the complement is meaningless, as in the filter
        // accepting all items.
        return true;
    }
}
