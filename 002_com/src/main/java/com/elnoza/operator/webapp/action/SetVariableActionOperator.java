/*
 * Builds one combined action that sets web app variables from three sources, always in this order:
 * the single name and value parameters, the additional list of pairs, and the rows of an optional
 * example set whose two nominal attributes hold names and values. Each name is checked against the
 * session before its action is added, so an unknown name throws a UserError and nothing is
 * returned to be performed. At configuration time only the single name and value, type setVariable
 * and the direct flag go into the component settings. Because isServerOnly is false here, the
 * direct flag comes from the reflect-changes parameter.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.CombinedAction;
import com.elnoza.webapp.actions.SetVariableAction;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.conditions.PortConnectedCondition;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Sets a variables using the WebAppAction.SetVariableAction.
 * 
 */
public class SetVariableActionOperator extends AbstractActionOperator {

    /**
     * Name of the String parameter holding the name of the variable which will be set.
     */
    public static final String PARAMETER_SET_VARIABLE_NAME       = "variable";

    /**
     * Name of the String parameter holding the value the variable will be set to.
     */
    public static final String PARAMETER_SET_VARIABLE_VALUE      = "variable_value";

    /**
     * Each list entry is a pair read as name then value.
     */
    public static final String PARAMETER_ADDITIONAL_VARIABLES    = "additional_variables";

    /**
     * This attribute and the value attribute below are read only when the example set port is
     * connected.
     */
    public static final String PARAMETER_VARIABLE_NAME_ATTRIBUTE = "variable_attribute";

    public static final String PARAMETER_VARIABLE_VALUE_ATTRIBUTE = "variable_value_attribute";

    private final InputPort exampleSetInputPort = getInputPorts().createPort("example set");

    public SetVariableActionOperator(OperatorDescription description) {
        super(description);

        // The port carries an example set metadata check.
        SimplePrecondition precondition = new SimplePrecondition(exampleSetInputPort, new ExampleSetMetaData(), false);

        exampleSetInputPort.addPrecondition(precondition);
    }

    /**
     * Returning false lets the base class offer the reflect-changes parameter and read direct from
     * it (default true) instead of forcing it to true.
     */
    @Override
    public boolean isServerOnly() {
        return false;
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {

        ActionComponentObject result = super.configureAction();

        // The additional list and the example set rows are not written to the configured
        // component.
        result.getComponentSettings().set("type", "setVariable").set("name", getParameterAsString(PARAMETER_SET_VARIABLE_NAME))
                .set("value", getParameterAsString(PARAMETER_SET_VARIABLE_VALUE));

        return result;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {

        // Actions are collected here and handed over together only at the end, so a failed check
        // returns no partial set.
        List<WebAppAction> actions = new LinkedList<WebAppAction>();

        if (isParameterSet(PARAMETER_SET_VARIABLE_NAME)) {
            String variable = getParameterAsString(PARAMETER_SET_VARIABLE_NAME);
            // When no value is set, the variable is set to an empty string.
            String value = "";
            if (isParameterSet(PARAMETER_SET_VARIABLE_VALUE)) {
                value = getParameterAsString(PARAMETER_SET_VARIABLE_VALUE);
            }
            // A variable that the session does not know returns null here and stops the run with
            // an error naming it.
            if (session.getVariable(new Variable(variable)) == null) {
                throw new UserError(this, "rmx_webapp_builder.set_variable.unkown_variable", variable);
            }
            actions.add(new SetVariableAction(new Variable(variable), value));
        }

        // For example, an entry with name color and value red adds a SetVariableAction that sets
        // color to red.
        for (String[] pair : getParameterList(PARAMETER_ADDITIONAL_VARIABLES)) {
            if (session.getVariable(new Variable(pair[0])) == null) {
                throw new UserError(this, "rmx_webapp_builder.set_variable.unkown_variable", pair[0]);
            }
            actions.add(new SetVariableAction(new Variable(pair[0]), pair[1]));
        }

        if (exampleSetInputPort.isConnected()) {
            ExampleSet set = exampleSetInputPort.getData(ExampleSet.class);

            // A lookup of an attribute name the set lacks gives null, which the checks below
            // report with the configured name.
            Attribute nameAttribute = set.getAttributes().get(getParameterAsString(PARAMETER_VARIABLE_NAME_ATTRIBUTE));
            Attribute valueAttribute = set.getAttributes().get(getParameterAsString(PARAMETER_VARIABLE_VALUE_ATTRIBUTE));

            if (nameAttribute == null) {
                throw new UserError(this, "rmx_webapp_builder.validation.exampleset_attribute_missing",
                        getParameterAsString(PARAMETER_VARIABLE_NAME_ATTRIBUTE));
            }

            if (valueAttribute == null) {
                throw new UserError(this, "rmx_webapp_builder.validation.exampleset_attribute_missing",
                        getParameterAsString(PARAMETER_VARIABLE_VALUE_ATTRIBUTE));
            }

            // Both attributes must be nominal because each row is read with getNominalValue.
            if (!nameAttribute.isNominal()) {
                throw new UserError(this, "rmx_webapp_builder.nominal_attribute", getParameterAsString(PARAMETER_VARIABLE_NAME_ATTRIBUTE), getName(),
                        PARAMETER_VARIABLE_NAME_ATTRIBUTE);
            }
            if (!valueAttribute.isNominal()) {
                throw new UserError(this, "rmx_webapp_builder.nominal_attribute", getParameterAsString(PARAMETER_VARIABLE_VALUE_ATTRIBUTE), getName(),
                        PARAMETER_VARIABLE_VALUE_ATTRIBUTE);
            }

            // Each row adds one action. With the default attribute names, a row with Variable size
            // and Value 10 sets size to 10.
            for (Example example : set) {
                Variable variable = new Variable(example.getNominalValue(nameAttribute));
                if (session.getVariable(variable) == null) {
                    throw new UserError(this, "rmx_webapp_builder.set_variable.unkown_variable", variable.getName());
                }
                actions.add(new SetVariableAction(variable, example.getNominalValue(valueAttribute)));
            }
        }

        // The list may be empty when no source gives a variable.
        return new CombinedAction(actions);
    }

    @Override
    public List<ParameterType> getParameterTypes() {

        List<ParameterType> types = new ArrayList<>();

        ParameterTypeSuggestion paramVariable = new ParameterTypeSuggestion(PARAMETER_SET_VARIABLE_NAME,
                "The name of the variable to set to the value specified below.", new WebAppVariablesSuggestionProvider(), true);

        ParameterTypeString paramVariableValue = new ParameterTypeString(PARAMETER_SET_VARIABLE_VALUE,
                "The value that the variable named above will be set to.", true, false);

        // Each row of the list holds two strings, the variable name and its value.
        ParameterTypeList paramAdditionalVariables = new ParameterTypeList(PARAMETER_ADDITIONAL_VARIABLES,
                "If you need to set more than one variable, you can enter their name and value here.",
                new ParameterTypeString("variable", "The variable name to set."), new ParameterTypeString("variable_value", "The value"));
        types.add(paramVariable);
        types.add(paramVariableValue);
        types.add(paramAdditionalVariables);

        ParameterType type;
        types.add(type = new ParameterTypeAttribute(PARAMETER_VARIABLE_NAME_ATTRIBUTE,
                "The attribute of the given data set containing the name of the variable.", exampleSetInputPort, new int[] { Ontology.NOMINAL }));
        // The name attribute defaults to Variable, and the value attribute below defaults to
        // Value.
        type.setDefaultValue("Variable");

        // The same port condition governs both attribute parameters, so they depend on the example
        // set port being connected.
        PortConnectedCondition condition = new PortConnectedCondition(this, () -> exampleSetInputPort, true, true);
        type.registerDependencyCondition(condition);

        types.add(type = new ParameterTypeAttribute(PARAMETER_VARIABLE_VALUE_ATTRIBUTE,
                "The attribute of the given data set containing the corresponding value.", exampleSetInputPort, new int[] { Ontology.NOMINAL }));
        type.setDefaultValue("Value");
        type.registerDependencyCondition(condition);

        types.addAll(super.getParameterTypes());

        // This runs after the inherited types are added, so every parameter, inherited ones
        // included, is marked as non-expert.
        types.forEach(t -> t.setExpert(false));

        return types;
    }
}
