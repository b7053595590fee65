package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.ControlComponentObject;
import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.ComponentOperator;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.elnoza.parameter.WebAppObjectMetaDataProvider;
import com.elnoza.webapp.actions.SetObjectAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Implements Form specific behaviours on top of {@link LayoutOperator}:
 * <ul>
 * <li>{@link LayoutOperator#PARAMETER_BORDER_TYPE}'s default value in a form is "form".</li>
 * </ul>
 * The control connected to the "submit button" port is appended to the last column of the form. Its
 * <b>click</b> event gets a {@link SetObjectAction} as first action, so the form data is published
 * before any of its other actions are executed.
 */
public class FormOperator extends LayoutOperator {
    public static final String PARAMETER_LABEL_WIDTH = "label_width";
    public static final String PARAMETER_SUBMIT_OBJECT_AS = "publish_as";
    public static final String PARAMETER_METADATA_FROM_OBJECT = "metadata_webapp_object_name";
    public static final String PARAMETER_RESET_AFTER_SUBMIT = "reset_on_submit";
    public static final String WEBIX_ELEMENTS_CONFIG = "elementsConfig";
    public static final String WEBIX_RESET_ON_SUBMIT = "resetOnSubmit";

    private static final String WEBIX_VALIDATION_EVENT = "validateEvent";

    /**
     * this input port will be used to access the control operator that is responsible for firing
     * the submit event
     */
    private final InputPort submitControlInputPort = getInputPorts().createPort("submit button", ControlComponentObject.class);

    private WebAppObjectMetaDataProvider webAppObjectMetaDataProvider;

    public FormOperator(OperatorDescription description) {
        super(description);
        // The precondition is mandatory, so the submit port must be connected. generateComponent
        // reads from it without a null check.
        submitControlInputPort.addPrecondition(new SimplePrecondition(submitControlInputPort, new MetaData(ControlComponentObject.class), true));
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();

        // configurations should be set to the outer container level.
        ComplexSettingValue settings = component.getComponentSettings();
        // Form-wide settings. validateEvent "blur" validates a field when it loses focus.
        // labelWidth is written only when the parameter is set.
        settings.set("view", "form").set(WEBIX_RESET_ON_SUBMIT, getParameterAsBoolean(PARAMETER_RESET_AFTER_SUBMIT))
                .set(WEBIX_ELEMENTS_CONFIG, new ComplexSettingValue().set(WEBIX_VALIDATION_EVENT, "blur")
                        .setIfNotEmpty("labelWidth", getParameterAsString(PARAMETER_LABEL_WIDTH)));

        // pull the submitControl through the input port and put a setObjectAction in front of its actions
        ControlComponentObject submitControl = submitControlInputPort.getData(ControlComponentObject.class);
        ListSettingValue actions = new ListSettingValue();
        // reuse the click event actions from the submitControl since they could be non-empty
        // and should not be overridden
        if (submitControl.getComponentSettings().getSettings().containsKey("actions")) {
            actions = AbstractControlComponentOperator.getEventActions(submitControl.getComponentSettings(), WebixResources.WebixEvents.Click.toString());
        } else {// or create a new actions list and add it to the submitControl
            AbstractControlComponentOperator.setEventActions(submitControl.getComponentSettings(), WebixResources.WebixEvents.Click.toString(), actions);
        }
        // add publishing the object to the actions of the submitControl
        actions.addFirst(new SetObjectAction(getParameterAsString(PARAMETER_SUBMIT_OBJECT_AS), null, null,
                Optional.ofNullable(getComponentID()).orElse(ComponentOperator.generateID())).asSettingValue().set("direct", true));

        // add the submitControl button to the end of the last column
        List<AbstractSettingValue> formColumns = getColumns(settings, getContainerKey()).getSettings();
        // Requires at least one column. A rows list is created if that column has none. The button
        // goes after that column's last row.
        ComplexSettingValue lastColumnSettings = (ComplexSettingValue) formColumns.get(formColumns.size() - 1);
        ListSettingValue lastColumn = (ListSettingValue) lastColumnSettings.get(getChildKey());
        if (lastColumn == null) {
            lastColumn = new ListSettingValue();
            lastColumnSettings.set(getChildKey(), lastColumn);
        }
        lastColumn.add(submitControl.getComponentSettings());
        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        ParameterTypeWebAppObject appObject = new ParameterTypeWebAppObject(PARAMETER_METADATA_FROM_OBJECT,
                "the WebApp Object that will provide the available attribute required for the inner editor components", this, false);
        // Side effect: the getter hands out the metadata provider of the types built last. It is
        // new on each call, so it is told the object set now.
        this.webAppObjectMetaDataProvider = appObject.getMetaDataProvider();
        this.webAppObjectMetaDataProvider.setObjectName(getParameters().getParameterOrNull(PARAMETER_METADATA_FROM_OBJECT));
        types.add(appObject);
        types.add(new ParameterTypeString(PARAMETER_SUBMIT_OBJECT_AS,
                "name of the WebAppObjected this form data will be published to before executing any 'submit button' actions", false));
        ParameterType labelWidth = new ParameterTypeInt(PARAMETER_LABEL_WIDTH,
                "Defines the width of the label proceeding the input area.(this will be applied to all nested inputs, and can be overridden in any inner-editor)",
                0, 600, true);
        types.add(labelWidth);
        types.add(new ParameterTypeBoolean(PARAMETER_RESET_AFTER_SUBMIT,
                "When checked, all user inputs will be cleared and the fields of this form will be set back to their default values.", true));
        types.addAll(super.getParameterTypes());
        // Every parameter, including inherited ones, is shown in the non-expert view.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    protected String getDefaultBorderType() {
        return "form";
    }

    public WebAppObjectMetaDataProvider getWebAppObjectMetaDataProvider() {
        getParameterTypes();
        return webAppObjectMetaDataProvider;
    }

    @Override
    protected MetaData getChildPortDesiredMetaData() {
        // Child ports of a form expect editor components.
        return new MetaData(EditorComponentObject.class);
    }

}
