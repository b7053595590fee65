/*
 * Builds the settings for a Webix tree that reads its nodes from a WebApp object.
 * generateComponent pairs the keys id, _parent_id and, with checkboxes on, checked with the chosen
 * attribute names. It builds the node template from an icon, an optional checkbox and the title
 * attribute. With checkboxes on it adds three-state checking and a save target, and a configured
 * variable enables selection. getParameterTypes finds the parent's data-object parameter and hands
 * its metadata provider to each attribute parameter. The component supports disabling and hiding,
 * but not tooltips.
 */
package com.elnoza.operator.webapp.component.data;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.BooleanSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.parameter.ParameterTypeWebAppObject;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.parameters.ParameterTools;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppExpression;
import com.elnoza.webapp.actions.SetVariableAction;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.List;

public class TreeComponentOperator extends AbstractDataComponentOperator {

    // parameters
    /** Name of the data attribute to be used as the id of each node in the tree */
    public static String PARAMETER_NODE_ID = "node_id_attribute";
    /** Name of the data attribute to be used as the title of each node in the tree */
    public static String PARAMETER_NODE_TITLE = "node_title_attribute";
    /** Name of the data attribute holding the id of the parent for each node. */
    public static String PARAMETER_NODE_PARENT_ID = "parent_id_attribute";
    /**
     * Name of the variable to be set with the selected node's id-attribute. Selecting nodes in the
     * tree is disabled if this parameter is not configured.
     */
    public static String PARAMETER_SELECTED_NODE_VARIABLE = "selected_node_variable";
    /** Allow nodes in the tree to be checked ? */
    public static String PARAMETER_CHECKBOXES_ENABLED = "node_checkboxes_enabled";
    /** Name of the data attribute that holds the value of the checked state of each node. */
    public static String PARAMETER_NODE_CHECKED = "node_checked_attribute";

    public TreeComponentOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public boolean isSupportingDisabling() {
        return true;
    }

    @Override
    public boolean isSupportingHiding() {
        return true;
    }

    @Override
    public boolean isSupportingTooltip() {
        return false;
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject result = super.generateComponent();
        String parameterNodeTitle = getParameterAsString(PARAMETER_NODE_TITLE);

        // The template is built up as text. With checkboxes on and a title attribute called name,
        // it becomes {common.icon()} {common.checkbox()} followed by the selector that
        // toWebixDataAttributeSelector returns for name.
        String template = "{common.icon()} ";
        ComplexSettingValue settings = result.getComponentSettings();
        // The checked entry is added through setIf only when checkboxes are enabled. The data url
        // points at the same object named by the parent's data-object parameter.
        settings.set("view", "tree")
                .set("owc_webapp_object_mapping",
                        new ComplexSettingValue().set("id", getParameterAsString(PARAMETER_NODE_ID))
                                .set("_parent_id", getParameterAsString(PARAMETER_NODE_PARENT_ID))
                                .setIf(getParameterAsBoolean(PARAMETER_CHECKBOXES_ENABLED), "checked", getParameterAsString(PARAMETER_NODE_CHECKED)))
                .set("url", WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_DATA_OBJECT_NAME)));
        if (getParameterAsBoolean(PARAMETER_CHECKBOXES_ENABLED)) {
            template += "{common.checkbox()} ";
            settings.set("threeState", new BooleanSettingValue(true));
        }
        template += WebAppExpression.toWebixDataAttributeSelector(parameterNodeTitle);
        settings.set("template", template);
        // A save target exists only with checkboxes enabled. It has autoupdate off and points at
        // the same object reference as url.
        if (getParameterAsBoolean(PARAMETER_CHECKBOXES_ENABLED)) {
            settings.set("save", new ComplexSettingValue().set("autoupdate", false).set("url",
                    WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_DATA_OBJECT_NAME))));
        }
        // Selection is switched on only when a variable is configured. On AfterSelect, that
        // variable is set from the template {0} with direct set to true. Unlike the datatable,
        // this uses {0} rather than {0:id} and does not call setSync.
        if (isParameterSet(PARAMETER_SELECTED_NODE_VARIABLE)) {
            settings.set("select", true);
            ListSettingValue actionsOnSelect = new ListSettingValue().add(
                    new SetVariableAction(new Variable(getParameterAsString(PARAMETER_SELECTED_NODE_VARIABLE)), "{0}").asSettingValue().set("direct", true));
            AbstractControlComponentOperator.setEventActions(settings, WebixResources.WebixEvents.AfterSelect.toString(), actionsOnSelect);
        }
        return result;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Relies on the parent having added the data-object parameter. The assert is checked only
        // when assertions are enabled; otherwise a missing parameter fails at the first
        // getMetaDataProvider call.
        ParameterTypeWebAppObject parameterDataObject = (ParameterTypeWebAppObject) ParameterTools.getParameterByKey(types, PARAMETER_DATA_OBJECT_NAME);
        assert parameterDataObject != null;

        // Inserted at indices 1 to 6 so these parameters follow the data-object parameter in this
        // order. All four attribute parameters share its metadata provider.
        types.add(1, new ParameterTypeWebAppObjectAttribute(PARAMETER_NODE_ID, "", parameterDataObject.getMetaDataProvider(), false));
        types.add(2, new ParameterTypeWebAppObjectAttribute(PARAMETER_NODE_TITLE, "", parameterDataObject.getMetaDataProvider(), false));
        types.add(3, new ParameterTypeWebAppObjectAttribute(PARAMETER_NODE_PARENT_ID, "", parameterDataObject.getMetaDataProvider(), false));
        types.add(4, new ParameterTypeBoolean(PARAMETER_CHECKBOXES_ENABLED, "", false, false));
        ParameterType checkedAtt = new ParameterTypeWebAppObjectAttribute(PARAMETER_NODE_CHECKED, "", parameterDataObject.getMetaDataProvider(), true);
        // The checked-attribute parameter depends on node_checkboxes_enabled being true, which
        // matches generateComponent, which maps checked only in that case.
        checkedAtt.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_CHECKBOXES_ENABLED, true, true));
        types.add(5, checkedAtt);
        types.add(6, new ParameterTypeSuggestion(PARAMETER_SELECTED_NODE_VARIABLE, "", new WebAppVariablesSuggestionProvider()));
        return types;
    }
}
