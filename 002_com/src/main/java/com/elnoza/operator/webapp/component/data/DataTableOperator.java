/*
 * Builds the settings for a Webix datatable that reads its rows from a WebApp object. The
 * constructor adds a columns-definition input port, whose precondition is mandatory only when auto
 * configuration is off. generateComponent layers table, row-height, editing and url settings onto
 * the parent's component. With auto configuration off, it reads the columns from the port's
 * ExampleSet through a user-defined key-to-attribute mapping. A configured selected-id variable
 * adds an AfterSelect action. getParameterTypes inserts this operator's main parameters right
 * after the parent's data-object parameter and appends the expert ones at the end.
 */
package com.elnoza.operator.webapp.component.data;

import com.elnoza.objects.webapp.ComponentSettingsReader;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.BooleanSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.operator.webapp.component.WebixResources;
import com.elnoza.operator.webapp.component.control.AbstractControlComponentOperator;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.webapp.Variable;
import com.elnoza.webapp.WebAppExpression;
import com.elnoza.webapp.actions.SetVariableAction;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.Ontology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTableOperator extends AbstractDataComponentOperator {

    public static final String PARAMETER_AUTO_CONFIGURATION = "auto_config";
    public static final String PARAMETER_AUTO_HEIGHT = "auto_height";
    public static final String PARAMETER_AUTO_ROW_HEIGHT = "auto_row_height";
    /**
     * Enumeration of key/value tuples. Each tuple maps a column-definition key from
     * METADATA_ATTRIBUTES_ALL_KEYS to an attribute of the columns-definition ExampleSet.
     */
    public static final String PARAMETER_COLUMNS_MAPPING = "definition_mappings";

    public static final String PARAMETER_COLUMNS_RESIZE = "resizable_columns";
    public static final String PARAMETER_EDITABLE = "editable";
    public static final String PARAMETER_SELECTED_ITEM_VARIABLE = "selected_id_variable";
    public static final String PARAMETER_RESET_ALWAYS = "reset_always";

    /**
     * Keys under which values are written into the Webix datatable settings.
     */
    public static final String WEBIX_EDITABLE = "editable";

    public static final String WEBIX_RESIZE_COLUMN = "resizeColumn";
    public static final String WEBIX_AUTO_CONFIG = "autoConfig";
    public static final String WEBIX_AUTO_HEIGHT = "autoheight";
    public static final String WEBIX_FIXED_ROW_HEIGHT = "fixedRowHeight";
    public static final String WEBIX_MAX_COLUMN_WIDTH = "maxColumnWidth";
    public static final String WEBIX_ROW_HEIGHT = "rowHeight";
    public static final String WEBIX_ROW_LINE_HEIGHT = "rowLineHeight";

    /** Indicates if the webix' datatable will save its state in case of refresh */
    public static final String WEBIX_PRESERVE_STATE = "owc_preserveState";

    public static final String PORT_COLUMNS_DEFINITION = "columns definition";

    // the metadata attributes required by WebIx
    public static final String METADATA_ATTRIBUTE_ATTRIBUTE = "attribute";
    public static final String METADATA_ATTRIBUTE_HEADER = "header";
    public static final String METADATA_ATTRIBUTE_WIDTH = "width";
    public static final String METADATA_ATTRIBUTE_ADJUST = "adjust";
    public static final String METADATA_ATTRIBUTE_SORT = "sort";
    public static final String METADATA_ATTRIBUTE_EDITOR = "editor";
    public static final String METADATA_ATTRIBUTE_FORMAT = "format";
    public static final String METADATA_ATTRIBUTE_CSS = "css";
    public static final String METADATA_ATTRIBUTE_WIDTH_MIN = "minWidth";
    public static final String METADATA_ATTRIBUTE_HEADER_TEXT = "header:text";
    public static final String METADATA_ATTRIBUTE_HEADER_FILTER = "header:content";
    public static final String METADATA_ATTRIBUTE_HEADER_COLSPAN = "header:colspan";
    public static final String METADATA_ATTRIBUTE_HEADER_ROWSPAN = "header:rowspan";
    public static final String METADATA_ATTRIBUTE_HEADER_CSS = "header:css";

    /**
     * Pairs each column-definition key with the value type expected for it: nominal for text keys
     * such as header or css, integer for width, minWidth, header:colspan and header:rowspan.
     */
    public static final AttributeMetaData[] METADATA_ATTRIBUTES_ALL = { new AttributeMetaData(METADATA_ATTRIBUTE_ATTRIBUTE, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER, Ontology.POLYNOMINAL), new AttributeMetaData(METADATA_ATTRIBUTE_WIDTH, Ontology.INTEGER),
            new AttributeMetaData(METADATA_ATTRIBUTE_WIDTH_MIN, Ontology.INTEGER), new AttributeMetaData(METADATA_ATTRIBUTE_ADJUST, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_SORT, Ontology.POLYNOMINAL), new AttributeMetaData(METADATA_ATTRIBUTE_EDITOR, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_FORMAT, Ontology.POLYNOMINAL), new AttributeMetaData(METADATA_ATTRIBUTE_CSS, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER_TEXT, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER_FILTER, Ontology.POLYNOMINAL),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER_COLSPAN, Ontology.INTEGER),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER_ROWSPAN, Ontology.INTEGER),
            new AttributeMetaData(METADATA_ATTRIBUTE_HEADER_CSS, Ontology.POLYNOMINAL) };

    /**
     * Same keys as METADATA_ATTRIBUTES_ALL, in a different order. getParameterTypes offers them as
     * the choices for the key side of the columns mapping.
     */
    public static final String[] METADATA_ATTRIBUTES_ALL_KEYS = { METADATA_ATTRIBUTE_ATTRIBUTE, METADATA_ATTRIBUTE_HEADER, METADATA_ATTRIBUTE_WIDTH,
            METADATA_ATTRIBUTE_ADJUST, METADATA_ATTRIBUTE_SORT, METADATA_ATTRIBUTE_EDITOR, METADATA_ATTRIBUTE_FORMAT, METADATA_ATTRIBUTE_CSS,
            METADATA_ATTRIBUTE_WIDTH_MIN, METADATA_ATTRIBUTE_HEADER_TEXT, METADATA_ATTRIBUTE_HEADER_FILTER, METADATA_ATTRIBUTE_HEADER_COLSPAN,
            METADATA_ATTRIBUTE_HEADER_ROWSPAN, METADATA_ATTRIBUTE_HEADER_CSS };

    /**
     * Keys that must appear in the columns mapping when auto configuration is off.
     * generateComponent throws a UserError naming the first one missing.
     */
    public static final String[] METADATA_ATTRIBUTES_REQUIRED = { METADATA_ATTRIBUTE_ATTRIBUTE };
    private static final String PARAMETER_COLUMNS_MAX_WIDTH = "column_max_width";
    private static final String PARAMETER_ROW_HEIGHT = "row_height";
    private static final String PARAMETER_ROW_LINE_HEIGHT = "line_height";

    /**
     * Created during field initialisation, before the constructor body runs. The precondition in
     * the constructor and the attribute parameter in getParameterTypes can therefore both refer to
     * it.
     */
    private final InputPort columnsDefInputPort = getInputPorts().createPort(PORT_COLUMNS_DEFINITION);

    public DataTableOperator(OperatorDescription description) {
        super(description);

        // The precondition expects ExampleSet metadata. isMandatory is re-read from the current
        // auto_config value, so the port must be connected only while auto configuration is off.
        columnsDefInputPort.addPrecondition(new SimplePrecondition(columnsDefInputPort, new ExampleSetMetaData()) {

            @Override
            protected boolean isMandatory() {
                return !getParameterAsBoolean(PARAMETER_AUTO_CONFIGURATION);
            }
        });
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        WebAppComponentObject component = super.generateComponent();
        // basic settings
        component.getComponentSettings().set("view", "datatable")
                .set(WEBIX_AUTO_CONFIG, getParameterAsBoolean(PARAMETER_AUTO_CONFIGURATION)) // not
                                                                                             // necessary,
                                                                                             // for
                                                                                             // explicit
                                                                                             // conifguration
                                                                                             // of
                                                                                             // WebIx
                .set("borderless", false) // false for the border to appear
                .set(WEBIX_RESIZE_COLUMN, getParameterAsBoolean(PARAMETER_COLUMNS_RESIZE))
                .setIf(getParameterAsBoolean(PARAMETER_AUTO_HEIGHT), WEBIX_AUTO_HEIGHT, new BooleanSettingValue(true))
                .set(WEBIX_EDITABLE, getParameterAsBoolean(PARAMETER_EDITABLE)).set("autowidth", false)
                // the select mode is row only, not row-cell
                .set("select", "row")
                .setIfNotEmpty("select_variable", WebAppExpression.toWebAppVariableReference(getParameterAsString(PARAMETER_SELECTED_ITEM_VARIABLE), false))
                .set(WEBIX_PRESERVE_STATE, !getParameterAsBoolean(PARAMETER_RESET_ALWAYS))
                // make scrolling on both X and Y axes
                .set("scroll", "xy").set(WEBIX_FIXED_ROW_HEIGHT, !getParameterAsBoolean(PARAMETER_AUTO_ROW_HEIGHT));
        // With auto row height on, fixedRowHeight is false and no rowHeight is sent. With it off,
        // the row_height parameter is sent (default 36, range 0 to 10000).
        if (!getParameterAsBoolean(PARAMETER_AUTO_ROW_HEIGHT)) {
            component.getComponentSettings().set(WEBIX_ROW_HEIGHT, getParameterAsInt(PARAMETER_ROW_HEIGHT));
        }
        // Line height and max column width are sent whatever the row-height mode. With the
        // defaults this gives 36 and 750.
        int rowLineHeight = getParameterAsInt(PARAMETER_ROW_LINE_HEIGHT);
        int maxColumnWidth = getParameterAsInt(PARAMETER_COLUMNS_MAX_WIDTH);
        component.getComponentSettings().set(WEBIX_MAX_COLUMN_WIDTH, maxColumnWidth).set(WEBIX_ROW_LINE_HEIGHT, rowLineHeight);
        // Editable tables get a custom edit action and a save target with autoupdate off. The save
        // url is the same WebApp object reference as the data url set just below.
        if (getParameterAsBoolean(PARAMETER_EDITABLE)) {
            component.getComponentSettings().set("editaction", "custom").set("save",
                    new ComplexSettingValue().set("autoupdate", false).set("url",
                            WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_DATA_OBJECT_NAME))));
        }
        component.getComponentSettings().set("url", WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_DATA_OBJECT_NAME)));
        // Explicit column configuration. The columns-definition ExampleSet must be present and
        // hold at least one example; otherwise UserError 117 is raised before any mapping is read.
        if (!getParameterAsBoolean(PARAMETER_AUTO_CONFIGURATION)) {

            ExampleSet columnsDefinitionInputData = columnsDefInputPort.getData(ExampleSet.class);
            if (columnsDefinitionInputData == null || columnsDefinitionInputData.size() == 0) {
                throw new UserError(this, 117);
            }

            Map<String, String> attributeMappings = new HashMap<String, String>();
            // Each enumeration entry is parsed into a key/value tuple. For example, an entry
            // pairing header with an attribute named Title becomes header -> Title. If a key
            // appears twice, the later entry overwrites the earlier one in the map.
            String[] enumeration = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_COLUMNS_MAPPING));
            for (String item : enumeration) {
                String[] keyValuePair = ParameterTypeTupel.transformString2Tupel(item);
                attributeMappings.put(keyValuePair[0], keyValuePair[1]);
            }
            // make id is be the mapping attribute
            String attributeMappingValue = attributeMappings.get(METADATA_ATTRIBUTE_ATTRIBUTE);
            attributeMappings.put("id", attributeMappingValue);

            // Runs after the id copy. A missing required key raises a UserError that carries the
            // key name.
            for (int i = 0; i < METADATA_ATTRIBUTES_REQUIRED.length; i++) {
                if (!attributeMappings.containsKey(METADATA_ATTRIBUTES_REQUIRED[i])) {
                    throw new UserError(this, "rmx_webapp_builder.validation.exampleset_attribute_missing", METADATA_ATTRIBUTES_REQUIRED[i]);
                }
            }

            // The reader gets the ExampleSet plus the expected-to-actual mapping, and the list it
            // reads becomes the columns setting. That setting is written only in this branch, so
            // auto-configured tables send no columns.
            ComponentSettingsReader reader = new ComponentSettingsReader(columnsDefinitionInputData);
            reader.setOptionExpectedToActualMapping(attributeMappings);

            component.getComponentSettings().set("columns", reader.readList());

        }

        // Applies only when the selected-id variable is set. The earlier select_variable setting
        // carries the same name as a variable reference. Here an AfterSelect handler sets the
        // variable from the template {0:id}, with sync off on the action and direct set to true on
        // its setting value.
        if (isParameterSet(PARAMETER_SELECTED_ITEM_VARIABLE)) {
            SetVariableAction setVariableAction = new SetVariableAction(new Variable(getParameterAsString(PARAMETER_SELECTED_ITEM_VARIABLE)), "{0:id}");
            setVariableAction.setSync(false);
            ListSettingValue onChangeActions = new ListSettingValue().add(setVariableAction.asSettingValue().set("direct", true));
            AbstractControlComponentOperator.setEventActions(component.getComponentSettings(), WebixResources.WebixEvents.AfterSelect.toString(),
                    onChangeActions);

        }
        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // The parent's list starts with the data-object parameter at index 0. The inserts at
        // indices 1 to 7 therefore place auto_config, mapping, selected-id variable, editable,
        // resizable, auto height and auto row height right after it, in that order. The parent's
        // remaining parameters follow them, and the four parameters added without an index go at
        // the end.
        List<ParameterType> types = super.getParameterTypes();

        types.add(1, new ParameterTypeBoolean(PARAMETER_AUTO_CONFIGURATION, "", true, false));

        // The key side offers METADATA_ATTRIBUTES_ALL_KEYS. The value side lists attributes from
        // the columns-definition port's metadata.
        ParameterTypeEnumeration columnsMappingEnumerationParam = new ParameterTypeEnumeration(PARAMETER_COLUMNS_MAPPING, "",
                new ParameterTypeTupel("expected_to_actual", "Maps the expected configuration keys to the actual attributes in the ExampleSet",
                        new ParameterType[] { new ParameterTypeStringCategory("key", "", METADATA_ATTRIBUTES_ALL_KEYS),
                                new ParameterTypeAttribute("value", "", columnsDefInputPort) }));
        // Depends on auto_config with condition value false, matching generateComponent, which
        // uses the mapping only when auto configuration is off.
        columnsMappingEnumerationParam.registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_CONFIGURATION,
                true, false));
        types.add(2, columnsMappingEnumerationParam);

        ParameterTypeSuggestion selectedItemVariable = new ParameterTypeSuggestion(PARAMETER_SELECTED_ITEM_VARIABLE,
                "A WebApp Variable name, which will be updated with the selected item's id whenever a new row get selected",
                new WebAppVariablesSuggestionProvider(), true);
        selectedItemVariable.setExpert(true);
        types.add(3, selectedItemVariable);

        types.add(4, new ParameterTypeBoolean(PARAMETER_EDITABLE, "", false, false));

        types.add(5, new ParameterTypeBoolean(PARAMETER_COLUMNS_RESIZE, "", true, false));

        types.add(6, new ParameterTypeBoolean(PARAMETER_AUTO_HEIGHT,
                "The height of the table will be adjusted to its content height. If the resulting height was bigger than the container height, a scrollbar will appear.",
                false, true));

        types.add(7, new ParameterTypeBoolean(PARAMETER_AUTO_ROW_HEIGHT, "", false, true));

        // The condition value is false, so row_height depends on auto_row_height being off. This
        // matches generateComponent, which sends rowHeight only in that case.
        BooleanParameterCondition autoRowHeightIsTrue = new BooleanParameterCondition(getParameterHandler(), PARAMETER_AUTO_ROW_HEIGHT, true, false);

        ParameterType rowHeight = new ParameterTypeInt(PARAMETER_ROW_HEIGHT, "(in px) The height of each table row.", 0, 10000, 36);
        rowHeight.setExpert(true);
        rowHeight.registerDependencyCondition(autoRowHeightIsTrue);
        types.add(rowHeight);

        // Sent as rowLineHeight in every mode and has no dependency condition. Default 36, range 0
        // to 10000.
        ParameterType lineHeight = new ParameterTypeInt(PARAMETER_ROW_LINE_HEIGHT,
                "(in px) By setting the line height, all text lines of in rows will have the height. This is helpful when text is being wrapped inside the cells, and setting a smaller line height will reduce the cell height.",
                0, 10000, 36);
        lineHeight.setExpert(true);
        types.add(lineHeight);

        // Sent as maxColumnWidth. Default 750, range 0 to 10000.
        ParameterType maxColumnWidth = new ParameterTypeInt(PARAMETER_COLUMNS_MAX_WIDTH,
                "(in px) By setting the max width for columns, all columns will have this limit. This would be helpful when columns may contain long text data.", 0,
                10000, 750);
        maxColumnWidth.setExpert(true);
        types.add(maxColumnWidth);

        // generateComponent inverts this value into owc_preserveState, so the default true sends
        // false there.
        types.add(new ParameterTypeBoolean(PARAMETER_RESET_ALWAYS,
                "Any sorting applied on the datatable columns by the user will get reset when loading or updating its data.", true, true));

        return types;
    }

}
