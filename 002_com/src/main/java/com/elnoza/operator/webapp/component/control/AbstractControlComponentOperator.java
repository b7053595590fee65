/*
 * Turns a component with child actions into web-app settings, and offers static helpers that read
 * and write per-event action lists under the "actions" setting. generateComponent starts from the
 * default component settings and walks the inner sinks of the single actions subprocess. It
 * gathers each action's settings into one list and stores that list under the child key "actions",
 * wrapping two or more actions into one combined action. getEventActions and setEventActions work
 * on a different shape of that same entry: a map from event name to action list.
 */
package com.elnoza.operator.webapp.component.control;

import com.elnoza.objects.webapp.ActionComponentObject;
import com.elnoza.objects.webapp.ControlComponentObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.StringSettingValue;
import com.elnoza.operator.webapp.component.AbstractComplexComponentOperator;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.List;

/**
 * Abstract Operator for Components that may contain actions
 */
public abstract class AbstractControlComponentOperator extends AbstractComplexComponentOperator {

    /**
     * The single-argument form makes ControlComponentObject the output port class.
     */
    public AbstractControlComponentOperator(OperatorDescription description) {
        super(description, ControlComponentObject.class);
    }

    public AbstractControlComponentOperator(OperatorDescription description, Class<? extends WebAppComponentObject> outputPortClass) {
        super(description, outputPortClass);
    }

    @Override
    protected int getMinNumberOfChildren() {
        // Zero means the actions subprocess may stay empty; generateComponent then stores an empty
        // list.
        return 0;
    }

    @Override
    protected MetaData getChildPortDesiredMetaData() {
        return new MetaData(ActionComponentObject.class);
    }

    @Override
    protected String getContainerKey() {
        return null;
    }

    @Override
    protected String getContainerSubprocessName() {
        return "Actions";
    }

    @Override
    protected String getChildKey() {
        return "actions";
    }

    @Override
    protected String getChildPortName() {
        return "action";
    }

    @Override
    protected boolean isSupportingMultipleContainers() {
        // Only one container is supported, which is why generateComponent reads nothing beyond
        // subprocess 0.
        return false;
    }


    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject componentObject = ComponentOperator.defaultGenerateComponent(this);

        // looping through all inner sink ports of the actions subprocess
        List<InputPort> allSubPorts = getSubprocess(0).getInnerSinks().getAllPorts();

        ListSettingValue childActions = new ListSettingValue();

        for (InputPort port : allSubPorts) {

            // Unconnected sinks are skipped, so spare ports never cause an error.
            if (!port.isConnected()) {
                continue;
            }
            IOObject object = port.getDataOrNull(IOObject.class);

            if (object == null) {
                continue;
            }

            // Collections are flattened recursively, and every element must be an action; one
            // element of any other type aborts the whole build with user error 156, naming the
            // element type, the port and the expected type.
            if (object instanceof IOObjectCollection<?>) {
                IOObjectCollection<?> collection = (IOObjectCollection<?>) object;
                for (IOObject singleObject : collection.getObjectsRecursive()) {
                    if (singleObject instanceof ActionComponentObject) {
                        childActions.add(((ActionComponentObject) singleObject).getComponentSettings());
                    } else {
                        throw new UserError(this, 156, RendererService.getName(singleObject.getClass()), port.getName(),
                                RendererService.getName(ActionComponentObject.class));
                    }
                }
                continue;
            } else if (object instanceof ActionComponentObject) {
                ComplexSettingValue childAction = ((ActionComponentObject) object).getComponentSettings();
                childActions.add(childAction);
                continue;
            } else {
                // Data that is neither a collection nor an action gets the same error 156.
                throw new UserError(this, 156, RendererService.getName(object.getClass()), port.getName(), RendererService.getName(ActionComponentObject.class));
            }

        }

        // With zero or one action, the plain list is stored. With two or more, for example A and
        // B, the stored value becomes a one-element list holding {type: combined, direct: true,
        // actions: [A, B]}.
        if (childActions.getSettings().size() < 2) {
            componentObject.getComponentSettings().set(getChildKey(), childActions);
        } else {
            ComplexSettingValue combinedAction = new ComplexSettingValue().set("type", "combined").set("direct", true).set("actions",
                    childActions);
            componentObject.getComponentSettings().set(getChildKey(), new ListSettingValue(combinedAction));
        }
        return componentObject;
    }


    /**
     * Expects settings["actions"] to be a map keyed by event name, not the list that
     * generateComponent stores there. If the map is missing or empty, it returns a new empty list
     * that is not attached to settings, so additions to it are lost.
     */
    public static ListSettingValue getEventActions(ComplexSettingValue settings, String eventKey) {
        ComplexSettingValue definedActions = (ComplexSettingValue) settings.get("actions");

        if (definedActions == null || definedActions.isEmpty()) {
            return new ListSettingValue();
        }


        if (definedActions.get(eventKey) != null) {
            ListSettingValue result = (ListSettingValue) definedActions.get(eventKey);
            // Undoes the combined wrapping from generateComponent: {click: [{type: combined,
            // actions: [A, B]}]} yields [A, B]. The StringSettingValue check keeps a non-string
            // "type" from matching.
            if (result.getSettings().size() == 1) {
                AbstractSettingValue value = result.getSettings().get(0);
                if (value instanceof ComplexSettingValue && ((ComplexSettingValue) value).get("type") instanceof StringSettingValue
                        && ((ComplexSettingValue) value).get("type").toString().equals("combined")) {
                    return (ListSettingValue) ((ComplexSettingValue) value).get("actions");
                }
            }
            return result;
        } else {
            // An absent event key gets an empty list stored first, and the stored value is
            // returned.
            definedActions.set(eventKey, new ListSettingValue());
            return (ListSettingValue) definedActions.get(eventKey);
        }
    }

    /**
     * Replaces only the list under eventKey, keeping other events' entries; it creates the
     * "actions" map when absent, and the cast fails if that entry holds a list.
     */
    public static void setEventActions(ComplexSettingValue settings, String eventKey, ListSettingValue actions) {
        ComplexSettingValue definedActions = (ComplexSettingValue) settings.get("actions");

        if (definedActions != null) {
            definedActions.set(eventKey, actions);
        } else {
            settings.set("actions", new ComplexSettingValue().set(eventKey, actions));
        }
    }

}
