/*
 * Turns the layout built by LayoutOperator into an accordion in which each complex column and row
 * setting becomes a collapsible item. generateComponent looks up the chosen expansion type in
 * WEBIX_EXPANSION_TYPES and keeps it in a field. The container and child hooks then read that
 * field to wrap each settings block as a header plus body and to decide which items start
 * collapsed.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.BooleanSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.StringSettingValue;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccordionLayoutOperator extends LayoutOperator {

    public static final String PARAMETER_EXPANSION_TYPE = "expansion_type";
    public static final String PARAMETER_EXPANDED = "expanded";
    public static final String WEBIX_MULTI = "multi";
    public static final String WEBIX_COLLAPSED = "collapsed";
    public static final String WEBIX_MULTI_SINGLE = "single";
    public static final String WEBIX_MULTI_ALL = "all";
    public static final String WEBIX_MULTI_MIXED = "mixed";

    /**
     * Maps the expansion type shown to the user to the value written under multi: single becomes
     * false, all becomes true, and mixed stays the string mixed.
     */
    public static final HashMap<String, AbstractSettingValue> WEBIX_EXPANSION_TYPES = new HashMap<String, AbstractSettingValue>() {
        private static final long serialVersionUID = -4195785506743479541L;

        {
            put(WEBIX_MULTI_SINGLE, new BooleanSettingValue(false));
            put(WEBIX_MULTI_ALL, new BooleanSettingValue(true));
            put(WEBIX_MULTI_MIXED, new StringSettingValue("mixed"));
        }
    };

    /**
     * Holds the setting for the current generateComponent call; an unknown expansion type maps to
     * a StringSettingValue holding null rather than to null itself.
     */
    AbstractSettingValue expansionType;

    public AccordionLayoutOperator(OperatorDescription description) {
        super(description);
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        // Assigned before super.generateComponent; the container and child hooks below read this
        // field.
        expansionType = WEBIX_EXPANSION_TYPES.getOrDefault(getParameterAsString(PARAMETER_EXPANSION_TYPE), new StringSettingValue(null));

        WebAppComponentObject component = super.generateComponent();
        component.getComponentSettings().set("view", "accordion").set(WEBIX_MULTI, expansionType).set(WEBIX_COLLAPSED, !getParameterAsBoolean(PARAMETER_EXPANDED));

        return component;
    }

    @Override
    protected boolean isSupportingHeader() {
        return true;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        String[] expansionTypes = WEBIX_EXPANSION_TYPES.keySet().toArray(new String[] {});
        // The default is the first key in the HashMap's iteration order, which does not follow
        // insertion order.
        types.add(new ParameterTypeStringCategory(PARAMETER_EXPANSION_TYPE, "", expansionTypes, expansionTypes[0], false));
        ParameterTypeBoolean expandedParam = new ParameterTypeBoolean(PARAMETER_EXPANDED,
                "Force sub-views to be expanded initially. This parameter follows the rules defined by the " + PARAMETER_EXPANSION_TYPE + " parameter.", true);
        // The expanded parameter is tied to the expansion type being all or mixed.
        expandedParam.registerDependencyCondition(
                new EqualStringCondition(getParameterHandler(), PARAMETER_EXPANSION_TYPE, false, WEBIX_MULTI_ALL, WEBIX_MULTI_MIXED));
        types.add(expandedParam);

        types.addAll(super.getParameterTypes());

        return types;
    }

    @Override
    protected void alterSettingsForEachContainer(AbstractSettingValue container, int index) {
        super.alterSettingsForEachContainer(container, index);
        // Only complex settings are converted. The container is handled like a child at the same
        // index, and a multi value already on it is kept; otherwise it takes the operator's
        // expansion type.
        if (container instanceof ComplexSettingValue) {
            // turn the container itself into an accordion item
            alterSettingsForEachChild(container, index);

            if (expansionType != null && !expansionType.isEmpty()) {
                if (((ComplexSettingValue) container).get(WEBIX_MULTI) == null)
                    ((ComplexSettingValue) container).set(WEBIX_MULTI, expansionType);
            }
        }
    }

    @Override
    protected void alterSettingsForEachChild(AbstractSettingValue child, int index) {
        super.alterSettingsForEachChild(child, index);

        if (child instanceof ComplexSettingValue) {
            ComplexSettingValue row = transferToAccordionItem((ComplexSettingValue) child);

            // Example with three children: mixed leaves item 0 open and collapses items 1 and 2
            // only when expanded is unchecked. single opens item 0 and collapses 1 and 2. all and
            // unknown types collapse every item exactly when expanded is unchecked.
            if (expansionType.equals(WEBIX_EXPANSION_TYPES.get(WEBIX_MULTI_MIXED))) {
                if (index == 0)
                    row.set(WEBIX_COLLAPSED, false);
                else
                    row.set(WEBIX_COLLAPSED, !getParameterAsBoolean(PARAMETER_EXPANDED));
            } else if (expansionType.equals(WEBIX_EXPANSION_TYPES.get(WEBIX_MULTI_SINGLE))) {
                row.set(WEBIX_COLLAPSED, index != 0);
            } else
                row.set(WEBIX_COLLAPSED, !getParameterAsBoolean(PARAMETER_EXPANDED));
        }
    }

    private ComplexSettingValue transferToAccordionItem(ComplexSettingValue component) {
        // check if it is already a webix accordion item
        AbstractSettingValue viewType = component.get("view");
        // A component whose view is already accordion is returned unchanged, so an accordion
        // reached again as a child is not wrapped a second time.
        if (viewType != null && viewType.toString().equals("accordion")) {
            return component;
        }

        // the original component will be moved to the body and only the item header will remain in
        // the original component
        ComplexSettingValue body = new ComplexSettingValue();
        // All entries go into the new body before the original map is cleared; clearing first
        // would lose them. A settings block with view form and header Name ends up as an item
        // holding the header, with the form settings under body.
        body.getSettings().putAll(component.getSettings());
        component.getSettings().clear();

        // add header
        body.move("header", component);

        // add the original component to the body
        component.set("body", body);
        return component;
    }
}
