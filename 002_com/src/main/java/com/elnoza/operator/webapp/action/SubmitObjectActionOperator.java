/*
 * Configures a setObject action that stores a named object under a form's id. The id comes either
 * from the form_id parameter or from a form found by walking up from this operator. The id is
 * resolved only at configuration time: the action reports itself as not executable, and
 * executeAction returns null.
 */
package com.elnoza.operator.webapp.action;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.operator.webapp.component.layout.FormOperator;
import com.elnoza.webapp.Session;
import com.elnoza.webapp.WebApp;
import com.elnoza.webapp.actions.WebAppAction;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.List;

public class SubmitObjectActionOperator extends AbstractActionOperator {

    public static final String PARAMETER_TYPE_OBJECT_NAME = "object_name";
    public static final String PARAMETER_TYPE_FORM_ID = "form_id";
    public static final String PARAMETER_TYPE_AUTO_DETECT_FORM = "detect_containing_form";

    public SubmitObjectActionOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public ActionComponentObject configureAction() throws OperatorException {
        ActionComponentObject result = super.configureAction();

        // setIf writes view_id from form_id only when auto-detection is off; with auto-detection
        // on, view_id is filled in below from the detected form instead.
        result.getComponentSettings().set("type", "setObject").set("name", getParameterAsString(PARAMETER_TYPE_OBJECT_NAME))
                .setIf(!getParameterAsBoolean(PARAMETER_TYPE_AUTO_DETECT_FORM), "view_id", getParameterAsString(PARAMETER_TYPE_FORM_ID));
        if (getParameterAsBoolean(PARAMETER_TYPE_AUTO_DETECT_FORM)) {
            Operator form = getContainingForm();
            // If no containing form is found, view_id is left out entirely and no error is raised.
            if (form != null) {
                // A detected form without an "id" parameter aborts configuration with an
                // OperatorException.
                if (!form.isParameterSet("id")) {
                    throw new OperatorException("The id of the containing form was not entered.", new NullPointerException("form id should not be null."));
                }
                result.getComponentSettings().set("view_id", form.getParameterAsString("id"));
            }
        }

        return result;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        types.add(new ParameterTypeString(PARAMETER_TYPE_OBJECT_NAME, "the WebAppObject name to create or override.", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_TYPE_AUTO_DETECT_FORM,
                "detect the containing form, and save its id as the id of the form, in which the object is being defined.", true, false));

        ParameterTypeString typeFormId = new ParameterTypeString(PARAMETER_TYPE_FORM_ID,
                "the form id in which the object is being defined.", true, false);
        // form_id applies only while detect_containing_form is false, which matches the setIf
        // condition in configureAction.
        typeFormId.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_TYPE_AUTO_DETECT_FORM, true, false));

        types.add(typeFormId);

        types.addAll(super.getParameterTypes());
        return types;
    }

    /**
     * Climbs the parent chain. At each level it returns the parent if that parent is a
     * FormOperator, or, for a control component, the operator fed by its first output port if that
     * operator is a FormOperator. The port check runs only on operators that have a parent, and
     * null is returned when the top is reached without a match.
     */
    protected Operator getContainingForm() {
        Operator operator = this;

        while (operator.getParent() != null) {
            if (operator.getParent() instanceof FormOperator) {
                return operator.getParent();
            } else if (operator instanceof AbstractControlComponentOperator
                    && operator.getOutputPorts().getPortByIndex(0).isConnected()
                    && operator.getOutputPorts().getPortByIndex(0).getDestination().getPorts().getOwner().getOperator() instanceof FormOperator) {
                return operator.getOutputPorts().getPortByIndex(0).getDestination().getPorts().getOwner().getOperator();
            }

            operator = operator.getParent();
        }

        return null;
    }

    @Override
    public WebAppAction executeAction(Session session, WebApp webApp) throws OperatorException {

        // this action is not executable, see isExecutable().

        return null;
    }

    @Override
    public boolean isExecutable() {
        // Returning false marks the action as configuration-only, so executeAction is never relied
        // on and simply returns null.
        return false;
    }
}
