package com.elnoza.parameter;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.SuggestionProvider;
import com.solrevex.tools.ProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A suggestion provider which determines all names of inner sinks.
 *
 * 
 */
public class InnerSinksSuggestionProvider implements SuggestionProvider<String> {

    /**
     * When null, the operator passed to getSuggestions is used as the chain.
     */
    OperatorChain sourceOperator;
    boolean multipleSubprocesses;
    boolean onlyConnected;

    /**
     * Constructor
     * 
     * @param multipleSubprocesses
     *            true if there are multiple subprocesses. The subprocess will therefore be included
     *            in the output together with the port name.
     * @param onlyConnected
     *            if true, only those sinks, for which a connection exist, are suggested.
     */
    public InnerSinksSuggestionProvider(boolean multipleSubprocesses, boolean onlyConnected) {
        this.multipleSubprocesses = multipleSubprocesses;
        this.onlyConnected = onlyConnected;
    }

    /**
     * Set the source operator for inner sinks. Calling this method is optional. The default source
     * will be the operator for which the Suggestion is called.
     * 
     * @param operatorChain
     *            the source operator to list
     */
    public void setSourceOperator(OperatorChain operatorChain) {
        this.sourceOperator = operatorChain;
    }

    @Override
    public List<String> getSuggestions(Operator op, ProgressListener pl) {
        List<String> result = new ArrayList<>();

        // Without an explicit source, op must itself be a chain; otherwise the list is empty.
        if (op instanceof OperatorChain || sourceOperator != null) {
            // An explicitly set source takes precedence over op.
            OperatorChain chain = (sourceOperator == null ? (OperatorChain) op : sourceOperator);
            for (ExecutionUnit unit : chain.getSubprocesses()) {
                // Check Inner Sinks
                for (InputPort port : unit.getInnerSinks().getAllPorts()) {
                    // When onlyConnected is false, every inner sink is listed, connected or not.
                    if (!onlyConnected || port.isConnected()) {
                        // Uses getLabel, which subclasses may override. Whatever it returns is
                        // added, including null.
                        result.add(getLabel(port, unit));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ResourceAction getAction() {
        // No extra action is offered beside the suggestions.
        return null;
    }

    public String getLabel(InputPort port, ExecutionUnit unit) {
        if (multipleSubprocesses) {
            // For example, unit "Process" with port "out 1" gives "Process - out 1".
            return unit.getName() + " - " + port.getName();
        }
        return port.getName();
    }
}
