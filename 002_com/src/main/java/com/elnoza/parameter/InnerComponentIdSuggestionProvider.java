package com.elnoza.parameter;

import com.elnoza.operator.webapp.component.ComponentOperator;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.parameter.UndefinedParameterError;

/**
 * A suggestion provider for inner web components of another web component which returns the id
 * parameter of the inner web component as the label. This will only work for web components that
 * have an input port for web app objects and use the {@code id} parameter to provide an additional
 * identifier for the object (this is used to differentiate between possibly multiple objects that
 * get passed into the web component).
 * 
 *
 */

public class InnerComponentIdSuggestionProvider extends InnerSinksSuggestionProvider {

    /**
     * Label semantics differ from the superclass: see getLabel.
     */
    public InnerComponentIdSuggestionProvider(boolean multipleSubprocesses, boolean onlyConnected) {
        super(multipleSubprocesses, onlyConnected);
    }

    /**
     * Returns the "id" parameter of the component feeding this inner sink. Returns null when the
     * sink is unconnected or its source is not a ComponentOperator with a set id. getSuggestions
     * adds that null to the list as is.
     */
    @Override
    public String getLabel(InputPort port, ExecutionUnit unit) {
        if (port.getSource() == null) {
            return null;
        }
        PortOwner portOwner = port.getSource().getPorts().getOwner();
        // The isParameterSet check ensures getParameterAsString has a value to return.
        if (portOwner.getOperator() instanceof ComponentOperator && portOwner.getOperator().isParameterSet("id")) {
            try {
                return portOwner.getOperator().getParameterAsString("id");
            } catch (UndefinedParameterError e) {
                // cannot happen
            }
        }
        return null;
    }
}
