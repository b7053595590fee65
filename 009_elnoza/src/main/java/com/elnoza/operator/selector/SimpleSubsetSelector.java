package com.elnoza.operator.selector;

import com.elnoza.operator.selector.filter.AllItemsFilter;
import com.elnoza.operator.selector.filter.RegexSubsetFilter;
import com.elnoza.operator.selector.filter.SimpleSubsetFilter;
import com.elnoza.operator.selector.filter.SingleItemFilter;
import com.elnoza.operator.selector.filter.SubsetFilter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This selector will perform a filtering on a collection of items using a {@link SubsetFilter}.
 * <p>
 * The following set of parameters will be added to the operator:
 * <ul>
 * <li><strong>filter_type</strong></li>
 * <li><strong>invert_selection</strong></li>
 * <li>additional parameters for attribute filtering with <em>dependency support</em></li>
 * </ul>
 * <p>
 * Register the filters before using {@link Operator#getParameterTypes()}. Otherwise there will be
 * no valid selection of the filter_type. The following Filters are registered by default:
 * {@link AllItemsFilter}, {@link SimpleSubsetFilter}, {@link SingleItemFilter} and
 * {@link RegexSubsetFilter}.
 *
 * @param <T>
 *            The type of the elements of the collection
 * @see SubsetFilter
 */
public class SimpleSubsetSelector<T> {

	public static final String PARAMETER_FILTER_TYPE = "filter_type";
	public static final String PARAMETER_INVERT_SELECTION = "invert_selection";

	/** a map containing <filter-key,Filter> entries */
	private final Map<String, SubsetFilter<T>> registeredFilters = new HashMap<>(3);

	/** The {@link Operator} using this subset selector */
	private final Operator operator;

	/**
	 * Constructs a new selector for the given Operator and creates the {@link SubsetFilter}
	 * instances provided by the {@link Class}es referenced by the varargs
	 * {@code filterClasses}.
	 *
	 * @param operator
	 *            the Operator using this selector
	 * @param filterClasses
	 *            {@link SubsetFilter} instances of {@link Class}es referenced by
	 *            {@code filterClasses} will be instantiated and registered to this selector
	 * @throws OperatorException
	 *             if a {@link SubsetFilter} class cannot be instantiated (e.g. missing no-args
	 *             constructor)
	 */
	@SafeVarargs
	public SimpleSubsetSelector(Operator operator, Class<SubsetFilter<T>>... filterClasses) throws OperatorException {
		this.operator = operator;
		// Null entries in the varargs are silently skipped.
		for (Class<? extends SubsetFilter<T>> filter : filterClasses) {
			if (filter != null) {
				SubsetFilter<T> filterInstance = instantiate(filter);
				// A filter with the same key as an earlier one replaces it.
				registerFilter(filterInstance);
			}
		}
	}

	/**
	 * Constructs a new selector for the given Operator. If {@code initWithDefaultFilters} is
	 * {@code true}, the default filters (see class description) will be added.
	 *
	 * @param operator
	 *            the Operator using this selector
	 * @param initWithDefaultFilters
	 *            whether to register the default filters
	 */
	public SimpleSubsetSelector(Operator operator, boolean initWithDefaultFilters) {
		this.operator = operator;
		if (initWithDefaultFilters) {
			registerFilter(new AllItemsFilter<>());
			registerFilter(new SimpleSubsetFilter<>());
			registerFilter(new SingleItemFilter<>());
			registerFilter(new RegexSubsetFilter<>());
		}
	}

	/**
	 * Creates a {@link SubsetFilter} depending on the given {@link Operator} (using this filter)
	 * configuration.
	 *
	 * @return the initialized filter
	 * @throws OperatorException
	 *             in case the filter creation fails or the chosen <code>filter_type</code> is not
	 *             valid
	 * @see #createFilter(String)
	 */
	public SubsetFilter<T> createFilter() throws OperatorException {
		return createFilter(operator.getParameterAsString(PARAMETER_FILTER_TYPE));
	}

	/**
	 * Creates a {@link SubsetFilter} identified by the given key. The returned filter is already
	 * initialized with the operator.
	 *
	 * @param key
	 *            the name and identifier of a filter
	 * @return the initialized filter
	 * @throws OperatorException
	 *             in case the filter creation fails or the chosen <code>filter_type</code> is not
	 *             valid
	 * @see #createFilter(SubsetFilter)
	 */
	public SubsetFilter<T> createFilter(String key) throws OperatorException {
		// Only RuntimeExceptions are wrapped here. The OperatorException for an unknown key passes
		// through unchanged.
		try {
			// Returns the registered instance itself, so every call re-initializes and hands out
			// the same shared filter object.
			SubsetFilter<T> filter = getFilters().get(key);
			if (filter == null) {
				throw new OperatorException("Cannot find a filter class associated with '" + key
						+ "'. Register the filters or check your classpath.");
			}
			return createFilter(filter);
		} catch (RuntimeException re) {
			// Prefers the cause's message, since wrapped runtime exceptions often carry the useful
			// text there.
			throw new OperatorException(
					key + ": cannot create filter (" + (re.getCause() != null ? re.getCause().getMessage() : re.getMessage()) + ").", re);
		}
	}

	/**
	 * Initializes a {@link SubsetFilter} instance with the given {@link Operator} using the filter.
	 *
	 * @param filter
	 *            the filter to be initialized
	 * @return the initialized filter
	 * @throws OperatorException
	 *             in case the initialization fails
	 * @see #createFilter(String)
	 */
	public SubsetFilter<T> createFilter(SubsetFilter<T> filter) throws OperatorException {
		// Initializes the given instance in place and returns that same object.
		filter.init(operator);
		return filter;
	}

	/**
	 * Attempts to create an instance of the given {@link SubsetFilter} {@link Class} and initializes
	 * it using this selector's {@link Operator}.
	 *
	 * @param clazz
	 *            the class of the filter
	 * @return the initialized filter object
	 * @throws OperatorException
	 *             in case the initialization fails
	 * @see #createFilter(SubsetFilter)
	 */
	public SubsetFilter<T> createFilter(Class<? extends SubsetFilter<T>> clazz) throws OperatorException {
		// Unlike createFilter(String), this creates a fresh, unshared instance on every call.
		SubsetFilter<T> filter = instantiate(clazz);
		filter.init(operator);
		return filter;
	}

	/**
	 * Instantiates a {@link SubsetFilter} {@link Class} and throws correct exceptions.
	 *
	 * @param filterClass
	 *            the class of the filter
	 * @return the fresh filter object
	 * @throws OperatorException
	 *             in case the instantiation fails
	 */
	private SubsetFilter<T> instantiate(Class<? extends SubsetFilter<T>> filterClass) throws OperatorException {
		try {
			// A null class ends as NullPointerException rather than OperatorException, because
			// only the reflective exceptions below are caught.
			if (filterClass == null) {
				throw new NullPointerException("SubsetFilter class should not be null");
			}
			// Requires an accessible no-argument constructor on the filter class.
			return filterClass.newInstance();
		} catch (IllegalAccessException e) {
			throw new OperatorException("Cannot access default constructor of '" + filterClass.getName() + "'", e);
		} catch (InstantiationException e) {
			throw new OperatorException(filterClass.getName() + ": cannot create filter (" + e.getMessage() + ").", e);
		} catch (SecurityException e) {
			throw new OperatorException("Cannot find class '" + Objects.requireNonNull(filterClass).getName() + "'. Check your classpath.", e);
		}
	}

	/**
	 * @return all items from {@code collection} that match this selector's filter
	 */
	public Collection<T> getSubset(Collection<T> collection) throws OperatorException {
		SubsetFilter<T> filter = createFilter();
		boolean inverted = operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
		return getSubset(collection, filter, inverted);
	}

	/**
	 * @return all items from {@code collection} that match the passed {@link SubsetFilter}
	 */
	public Collection<T> getSubset(Collection<T> collection, SubsetFilter<T> filter, boolean inverted) {
		// Keeps an item when accept(item) differs from inverted, i.e. inverted XOR accept. The
		// result is a new list in the collection's iteration order.
		return collection.stream()
				// negate if necessary for
				.filter(item -> (!inverted && filter.accept(item)) // inversion = false, accept
						// filter = true
						|| (inverted && !filter.accept(item))) // inversion = true, accept filter =
																// false
				.collect(Collectors.toList());
	}

	/**
	 * @return the parameter types relevant for this selector
	 */
	public List<ParameterType> getParameterTypes() {
		// The category values follow the map's iteration order, which is hash-based, so the
		// default index 0 is whichever key comes first rather than a fixed filter.
		List<ParameterType> types = new LinkedList<>();

		// list of filters
		types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "The filter specifies which items are selected or affected by this operator.",
				getFilters().keySet().toArray(new String[0]), 0));
		// inversion if possible
		ParameterTypeBoolean parameterInverted = new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION,
				"If checked, the condition will be inverted.", false);

		// add all conditional parameter types for all filters
		for (Map.Entry<String, SubsetFilter<T>> e : getFilters().entrySet()) {
			String filterName = e.getKey();
			SubsetFilter<T> filter = e.getValue();

			// Each filter's own parameters are shown only while that filter is chosen in
			// filter_type.
			Collection<ParameterType> filterConditions = filter.getParameterTypes(operator);
			for (ParameterType conditionalType : filterConditions) {
				types.add(conditionalType);
				// only visible when the given filter is the selected one of filter_type
				conditionalType.registerDependencyCondition(new EqualStringCondition(operator, PARAMETER_FILTER_TYPE, false, filterName));
			}

			// inversion is only available if the Filter allows inversion
			if (!filter.isInvertible()) {
				// Each non-invertible filter adds one condition, hiding the inversion checkbox
				// while that filter is chosen.
				parameterInverted.registerDependencyCondition(new NonEqualStringCondition(operator, PARAMETER_FILTER_TYPE, false, filterName));
			}

		}
		// Added after all filter-specific parameters so it appears last.
		types.add(parameterInverted);
		// Applies to the filters' own parameter types too, overriding any expert flag they set.
		types.forEach(t -> t.setExpert(false));
		return types;
	}

	/**
	 * Add a selectable filter to the {@link SimpleSubsetSelector}.
	 * <p>
	 * Consider calling {@link #getParameterTypes()} again after registering filters, in order to
	 * update the available parameters of this selector.
	 *
	 * @param filter
	 *            that can be used for this selection
	 */
	public void registerFilter(SubsetFilter<T> filter) {
		// Filters registered after getParameterTypes() do not appear in an already built
		// filter_type list.
		registeredFilters.put(filter.getKey(), filter);
	}

	/**
	 * @return The currently registered filters. Only these can be used by this selector.
	 */
	public Map<String, SubsetFilter<T>> getFilters() {
		// Returns the live map, so changes made by callers affect this selector.
		return registeredFilters;
	}
}
