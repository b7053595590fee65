/*
 * Reads the web app session's variables, keeps the subset chosen by a VariableSubsetSelector
 * (filter type, filter settings and invert flag), and publishes each kept variable in up to two
 * ways. As rows of a two-column nominal example set (name and value), built only when the
 * "variable set" port is connected. As process macros, when extract_as_macros is on. Whatever
 * arrives on the "through" inputs is forwarded unchanged. The constructor registers the meta data
 * rules, so downstream operators see the fixed columns before execution.
 */
package com.elnoza.operator.webapp.session.variables;

import com.elnoza.operator.webapp.session.AbstractSessionOperator;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.process.ports.metadata.GenerateFixedExampleSetMDRule;
import com.elnoza.tools.ExampleSetCreator;
import com.elnoza.webapp.WebAppSession;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.util.List;

public class GetVariablesOperator extends AbstractSessionOperator {

    public static final String VARIABLE_VALUE_ATTRIBUTE_NAME = "Value";
    public static final String VARIABLE_ATTRIBUTE_NAME = "Variable";
    public static final String PARAMETER_EXTRACT_AS_MACROS = "extract_as_macros";
    public OutputPort variableSetOutputPort = getOutputPorts().createPort("variable set");
    public OneToOneExtender throughExtender = new OneToOneExtender("through", getInputPorts(), getOutputPorts()).startAndReturn();

    /**
     * Rows are written only to the instance obtained from getInstance in doWork, while this
     * field's meta data feeds the fixed output rule in the constructor.
     */
    private final ExampleSetCreator creator = new ExampleSetCreator(new String[] { VARIABLE_ATTRIBUTE_NAME, VARIABLE_VALUE_ATTRIBUTE_NAME },
                                                                    new int[] { Ontology.POLYNOMINAL, Ontology.POLYNOMINAL });

    /**
     * Holds this operator so the filter parameters it adds can depend on the operator's
     * filter_type value.
     */
    private final VariableSubsetSelector subsetSelect = new VariableSubsetSelector(this);


    public GetVariablesOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(new GenerateFixedExampleSetMDRule(variableSetOutputPort, creator.getMetaData()));
        getTransformer().addRule(throughExtender.makePassThroughRule());
    }

    @Override
    protected void doWork(WebAppSession session) throws OperatorException {
        ExampleSetCreator localCreator = creator.getInstance();
        // Read once per run: when the port is unconnected no rows are built and nothing is
        // delivered, though macros are still set.
        boolean variableSetPortConnected = variableSetOutputPort.isConnected();

        boolean extractAsMacros = getParameterAsBoolean(PARAMETER_EXTRACT_AS_MACROS);
        // The filter is rebuilt from the current parameters on every call, and internal variables
        // are dropped before filtering.
        subsetSelect.getSelectedVariables(this, session.getVariables()).forEach(variable -> {
            if (variableSetPortConnected) {
                localCreator.setValue(VARIABLE_ATTRIBUTE_NAME, variable.getName());
                // The value is looked up in the session for each variable; with both outputs on,
                // it is looked up twice, once per use.
                localCreator.setValue(VARIABLE_VALUE_ATTRIBUTE_NAME, session.getVariable(variable));
                localCreator.commit();
            }
            if (extractAsMacros) {
                // The macro is named exactly like the variable, e.g. variable "region" with value
                // "north" becomes macro "region" holding "north".
                getProcess().getMacroHandler().addMacro(variable.getName(), session.getVariable(variable));
            }
        }

        );

        if (variableSetPortConnected) {
            variableSetOutputPort.deliver(localCreator.finish());
        }
        // Runs after any delivery and whether or not the variable port is connected.
        throughExtender.passDataThrough();

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.addAll(subsetSelect.getParameterTypes());
        types.add(new ParameterTypeBoolean(PARAMETER_EXTRACT_AS_MACROS, "If selected, all selected variables will be extracted into a macro with the same name.", true));
        // Forces every parameter, including inherited and filter ones, into the non-expert view.
        types.forEach(t -> t.setExpert(false));
        return types;

    }

}
