package com.elnoza.operator.webapp.session.variables;

import com.elnoza.webapp.Variable;
import com.solrevex.example.set.ConditionCreationException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.parameter.conditions.NonEqualStringCondition;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Chooses which session variables an operator works on. The filter_type parameter picks one filter
 * class, and that filter's own parameters are shown only while its type is selected.
 */
public class VariableSubsetSelector {

    /** the parameter name for &quot;the type of the filter&quot; */
    public static final String PARAMETER_FILTER_TYPE = "filter_type";

    /** the parameter name for &quot;If checked, the condition will be inverted.&quot; */
    public static final String PARAMETER_INVERT_SELECTION = "invert_selection";

    private final Operator operator;


    /**
     * Positions pair with FILTERS: "all" is 0, "single" is 1 and "subset" is 2. Reordering one
     * array without the other breaks createFilter and the EqualTypeCondition indices.
     */
    public static String[] FILTER_NAMES = new String[] { "all", "single", "subset" };
    /** The conditions. Must match array 'FILTER_NAMES'!
     * 
     * Class must implement {@link VariableFilter}. */
    private static final Class<?>[] FILTERS = new Class[] { AllVariablesFilter.class, SingleVariableFilter.class, SubsetVariableFilter.class };

    /**
     * Creates and returns the new filter of the type selected in the operator's parameters
     */
    public static VariableFilter createFilter(Operator operator) throws OperatorException {
        return createFilter(operator.getParameterAsString(PARAMETER_FILTER_TYPE), operator);
    }

    /**
     * Creates a new {@link VariableFilter} from its filter name.
     * 
     * @param operator
     *            the operator that should be used to get parameter values
     */
    public static VariableFilter createFilter(String name, Operator operator) throws OperatorException {


        try {
            for (int i = 0; i < FILTER_NAMES.length; i++) {
                if (FILTER_NAMES[i].equals(name)) {
                    // Needs a public no-argument constructor on each filter class. A new instance
                    // is made on every call, so filter state never outlives one selection.
                    VariableFilter filter = (VariableFilter) FILTERS[i].newInstance();
                    // The filter reads its parameters from the given operator, so it sees the
                    // values current at selection time.
                    filter.init(operator);
                    return filter;
                }
            }
            // Reached for any name not in FILTER_NAMES, including null.
            throw new OperatorException("Cannot find class '" + name + "'. Check your classpath.");
        } catch (IllegalAccessException e) {
            throw new OperatorException("'" + name + "' cannot access two argument constructor " + name + "(ExampleSet, String)!", e);
        } catch (InstantiationException e) {
            throw new OperatorException(name + ": cannot create condition (" + e.getMessage() + ").", e);
        } catch (Throwable e) {
            // Catches everything else, including failures thrown by init and the exception for an
            // unknown name above. It reports the cause's message when one exists.
            throw new OperatorException(name + ": cannot create condition (" + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()) + ").", e);
        }
    }


    /**
     * Creates a new variable subset selector whose parameter types depend on the given operator.
     * 
     * @param operator
     */
    public VariableSubsetSelector(Operator operator) {
        this.operator = operator;
    }

    /**
     * Returns only the non-internal variables selected by this subset selector.
     *
     */
    public Collection<Variable> getSelectedVariables(Operator operator, Collection<Variable> definedVariables) throws OperatorException {
        // create and check
        VariableFilter filter = createFilter(operator);
        boolean inverted = operator.getParameterAsBoolean(PARAMETER_INVERT_SELECTION);
        // now select
        return definedVariables.stream().filter(variable -> !variable.isInternal()).filter(variable -> {
            // Equivalent to accept != inverted. For example, a rejected variable is selected when
            // inverted is true.
            return (!inverted && filter.accept(variable)) || (inverted && !filter.accept(variable));
        }).collect(Collectors.toList());
    }

    /**
     * Returns the parameter types of the filters.
     */
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new LinkedList<ParameterType>();

        // Default index 0 selects "all".
        types.add(new ParameterTypeCategory(PARAMETER_FILTER_TYPE, "The condition specifies which attributes are selected or affected by this operator.", FILTER_NAMES, 0));

        // resolve all required or optional types and add it to the parameter list
        for (int i = 0; i < FILTERS.length; i++) {
            try {
                // This instance exists only to list parameter types. init is never called on it,
                // so getParameterTypes must not depend on init.
                VariableFilter tempFilter = (VariableFilter) FILTERS[i].newInstance();
                Collection<ParameterType> filterConditions = tempFilter.getParameterTypes(operator);
                for (ParameterType conditionalType : filterConditions) {
                    types.add(conditionalType);
                    // Each filter's parameters are visible only while filter_type equals the name
                    // at the same index i.
                    conditionalType.registerDependencyCondition(new EqualTypeCondition(operator, PARAMETER_FILTER_TYPE, FILTER_NAMES, false, i));
                }
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException e) {}
        }

        ParameterTypeBoolean parameterInverted = new ParameterTypeBoolean(PARAMETER_INVERT_SELECTION, "If checked, the condition will be inverted.", false);
        // Hidden for "all", where inverting would select no variable.
        parameterInverted.registerDependencyCondition(new NonEqualStringCondition(operator, PARAMETER_FILTER_TYPE, false, FILTER_NAMES[0]));
        types.add(parameterInverted);

        types.forEach(t -> t.setExpert(false));
        return types;
    }


    /**
     * Contract for the classes in FILTERS. Implementations need a public no-argument constructor,
     * because instances are created by reflection.
     */
    public interface VariableFilter {

        /**
         * Returns true if the variable meets the criterion.
         *
         */
        public boolean accept(Variable variable) ;

        /**
         * Returns the parameter types of the filter.
         */
        public List<ParameterType> getParameterTypes(Operator operator);

        /**
         * All parameters are set when this method is invoked.
         */
        public abstract void init(Operator operator) throws UserError, ConditionCreationException;

    }



}
