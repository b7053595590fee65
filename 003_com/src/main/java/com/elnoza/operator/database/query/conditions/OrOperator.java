/*
 * Builds one condition object whose root holds an "or" element containing copies of every incoming
 * condition, then delivers it on the "condition" output. Inputs come from the fixed "conditions"
 * port plus ports added by the extender. The constructor starts the extender and registers the
 * output's metadata type, so both must happen before the operator runs.
 */
package com.elnoza.operator.database.query.conditions;

import com.elnoza.objects.database.ConditionObject;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterType;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrOperator extends AbstractConditionOperator {

    /**
     * Fixed first input; its condition, if present, is put ahead of the extender's.
     */
    public final InputPort conditionInputPort = getInputPorts().createPort("conditions");

    /**
     * Adds further "conditions" ports as they are connected; it only works after start() in the
     * constructor.
     */
    public InputPortExtender inputExtender = new InputPortExtender("conditions", (Ports<InputPort>) getInputPorts());

    public OutputPort conditionOutput = getOutputPorts().createPort("condition");

    public OrOperator(OperatorDescription description) {
        super(description);
        inputExtender.start();
        getTransformer().addGenerationRule(conditionOutput, ConditionObject.class);
    }

    /**
     * Combines all connected conditions into a single "or" condition. A single condition is
     * additionally combined with "false".
     */
    @Override
    public void doWorkAbstractConditionOperator() throws OperatorException {

        List<ConditionObject> conditionObjectList = inputExtender.getData(ConditionObject.class, true);

        ConditionObject conditionObjectMain = conditionInputPort.getDataOrNull(ConditionObject.class);
        if (conditionObjectMain != null) {
            // Inserting at index 0 keeps the main port first: main A with extended B, C gives
            // or(A, B, C).
            conditionObjectList.add(0, conditionObjectMain);
        }
        if (conditionObjectList.isEmpty()) {
            throw new UserError(this, "database_extension.missing_conditions");
        }

        ConditionObject conditionObject = new ConditionObject("condition");
        Element orElement = XMLTools.addTag(conditionObject.getRoot(), "or");
        // Ends equal to the list size, since each condition is appended once.
        int conditionCounter = 0;

        for (ConditionObject q : conditionObjectList) {
            // Nodes from another DOM document cannot be appended directly, so each root is
            // deep-imported as a copy owned by this document.
            Node n = conditionObject.getDocument().importNode(q.getRoot(), true);
            orElement.appendChild(n);
            conditionCounter++;
        }

        // With exactly one condition, a "false" element is added inside "or", so the result is
        // that condition alone.
        if (conditionCounter == 1) {
            XMLTools.addTag(orElement, "false");
        }
        conditionOutput.deliver(conditionObject);

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Adds no parameters beyond those of the superclass.
        return super.getParameterTypes();
    }

}
