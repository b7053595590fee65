/*
 * Builds the settings of a chart web component from operator parameters and declares the
 * parameters that feed it. generateComponent starts from the parent's component and adds view,
 * axis, value, tooltip, colour and data-source settings. When multiple series is on, it instead
 * reads series rows from the "series definition" input port through a key-to-attribute mapping.
 * The four abstract support flags gate both the declared parameters and the settings written. A
 * subclass therefore enables an axis or attribute in both places by returning true from one
 * method.
 */
package com.elnoza.operator.webapp.component.data.visualization;

import com.elnoza.objects.webapp.ComponentSettingsReader;
import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.operator.webapp.component.AbstractComponentOperator;
import com.elnoza.webapp.WebAppExpression;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is an abstract operator for any charting webix component operator.
 * 
 */
public abstract class AbstractChartComponentOperator extends AbstractComponentOperator {

    public static final String PARAMETER_DATA_OBJECT_NAME = "webapp_object_name";
    public static final String PARAMETER_X_AXIS_ATTRIBUTE = "x_axis_attribute";
    public static final String PARAMETER_X_AXIS_TITLE = "x_axis_title";
    public static final String PARAMETER_Y_AXIS_TITLE = "y_axis_title";
    public static final String PARAMETER_Y_AXIS_START = "y_axis_start";
    public static final String PARAMETER_Y_AXIS_END = "y_axis_end";
    public static final String PARAMETER_Y_AXIS_STEP = "y_axis_step";

    /**
     * Boolean flag that switches between one value attribute and a list of series read from the
     * series definition port; it is read in the constructor precondition, in generateComponent and
     * in parameter conditions.
     */
    public static final String PARAMETER_MULTIPLE_SERIES = "multiple_series";

    public static final String PARAMETER_DATA_VALUE = "value_attribute";
    public static final String PARAMETER_DATA_TOOLTIP = "tooltip_attribute";
    public static final String PARAMETER_DATA_COLOR = "color_attribute";

    /**
     * Enumeration parameter whose entries are tuples of an expected key and an attribute name of
     * the series definition example set.
     */
    public static final String PARAMETER_COLUMNS_MAPPING = "definition_mappings";

    /**
     * Keys a series mapping may use, offered as the choices for the tuple key and passed to the
     * reader as expected names.
     */
    public static final String METADATA_ATTRIBUTE_VALUE = "value";
    public static final String METADATA_ATTRIBUTE_COLOR = "color";
    public static final String METADATA_ATTRIBUTE_TOOLTIP = "tooltip";
    public static final String METADATA_ATTRIBUTE_TYPE = "type";

    /**
     * Series keys containing a colon, such as "item:color", are offered as mapping choices next to
     * the plain keys.
     */
    public static final String METADATA_ATTRIBUTE_ITEM_BORDER_COLOR = "item:borderColor";
    public static final String METADATA_ATTRIBUTE_ITEM_COLOR = "item:color";
    public static final String METADATA_ATTRIBUTE_ITEM_TYPE = "item:type";
    public static final String METADATA_ATTRIBUTE_LINE_COLOR = "line:color";

    private static final String PORT_SERIES_DEFINITION = "series definition";
    /**
     * Category list for the mapping key selector built in getParameterTypes.
     */
    private static final String[] METADATA_ATTRIBUTES_ALL_KEYS = new String[] { METADATA_ATTRIBUTE_VALUE, METADATA_ATTRIBUTE_COLOR,
            METADATA_ATTRIBUTE_TOOLTIP, METADATA_ATTRIBUTE_TYPE, METADATA_ATTRIBUTE_ITEM_BORDER_COLOR, METADATA_ATTRIBUTE_ITEM_COLOR, METADATA_ATTRIBUTE_ITEM_TYPE, METADATA_ATTRIBUTE_LINE_COLOR };
    /**
     * Keys every series mapping must contain; generateComponent raises a UserError naming the
     * first one absent.
     */
    private static final String[] METADATA_ATTRIBUTES_REQUIRED = new String[] { METADATA_ATTRIBUTE_VALUE };

    /**
     * Created in the constructor so getParameterTypes can bind the mapping's attribute selector to
     * it; its data is only read when multiple series is on.
     */
    private InputPort seriesDefInputPort;

    public AbstractChartComponentOperator(OperatorDescription description) {
        super(description);

        seriesDefInputPort = getInputPorts().createPort(PORT_SERIES_DEFINITION);
        // The precondition expects example set metadata on the port.
        seriesDefInputPort.addPrecondition(new SimplePrecondition(seriesDefInputPort, new ExampleSetMetaData()) {

            @Override
            protected boolean isMandatory() {
                // Evaluated on each check, so toggling the multiple series parameter changes
                // whether the port must be connected without rebuilding the port.
                return AbstractChartComponentOperator.this.getParameterAsBoolean(PARAMETER_MULTIPLE_SERIES);
            }

        });
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {
        // The parent builds the base component; every setting below is added onto that object.
        WebAppComponentObject component = super.generateComponent();
        component.getComponentSettings()
                .set("view", "chart");

        // The x axis template turns the attribute name into a data attribute selector. The single
        // value setting is skipped in multiple series mode, where each series supplies its own
        // values.
        component.getComponentSettings()
                .setIf(supportXAxis(), "xAxis",
                       new ComplexSettingValue()
                               .set("template",
                                    WebAppExpression.toWebixDataAttributeSelector(getParameterAsString(PARAMETER_X_AXIS_ATTRIBUTE)))
                               .setIfNotEmpty("title", getParameterAsString(PARAMETER_X_AXIS_TITLE)))
                .setIf(supportSimpleValueAttribute() && !getParameterAsBoolean(PARAMETER_MULTIPLE_SERIES),
                       "value",
                       WebAppExpression.toWebixDataAttributeSelector(getParameterAsString(PARAMETER_DATA_VALUE)))
                .set("yAxis",
                     new ComplexSettingValue().setIfNotEmpty("title",
                                                             getParameterAsString(PARAMETER_Y_AXIS_TITLE))
                             .setIfNotEmpty("start",
                                            getParameterAsString(PARAMETER_Y_AXIS_START))
                             .setIfNotEmpty("step",
                                            getParameterAsString(PARAMETER_Y_AXIS_STEP))
                             .setIfNotEmpty("end",
                                            getParameterAsString(PARAMETER_Y_AXIS_END)))
                .setIf(supportSimpleValueAttribute() && getParameterAsString(PARAMETER_DATA_TOOLTIP) != null,
                       "tooltip",
                       new ComplexSettingValue().set("template",
                                                             WebAppExpression.toWebixDataAttributeSelector(getParameterAsString(PARAMETER_DATA_TOOLTIP))))
                .set("owc_webapp_object_name", getParameterAsString(PARAMETER_DATA_OBJECT_NAME))
                .set("url",
                     WebAppExpression.toWebAppObjectReference(getParameterAsString(PARAMETER_DATA_OBJECT_NAME)));

        // A colour starting with "#" is passed through as a literal colour, for example "#66ccff".
        // Any other text, such as "region", is turned into a data attribute selector so each item
        // takes its colour from that attribute.
        if (supportColorAttribute() && getParameterAsString(PARAMETER_DATA_COLOR) != null) {
            component.getComponentSettings()
                    .set("color",
                         getParameterAsString(PARAMETER_DATA_COLOR).startsWith("#") ? getParameterAsString(PARAMETER_DATA_COLOR)
                                                                                    : WebAppExpression.toWebixDataAttributeSelector(getParameterAsString(PARAMETER_DATA_COLOR)));
        }

        if (getParameterAsBoolean(PARAMETER_MULTIPLE_SERIES)) {
            // Series rows come from the example set delivered to the series definition port.
            ExampleSet seriesDefInputPortData = seriesDefInputPort.getData(ExampleSet.class);
            // A missing or zero-row example set stops generation with a UserError, because no
            // series could be built.
            if (seriesDefInputPortData == null || seriesDefInputPortData.size() == 0) {
                throw new UserError(this, 117);
            }

            Map<String, String> attributeMappings = new HashMap<String, String>();

            // Each enumeration entry is split into a key and an attribute name. If a key appears
            // twice, the later entry overwrites the earlier one in the map.
            String[] enumeration =
                    ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_COLUMNS_MAPPING));
            for (String item : enumeration) {
                String[] keyValuePair = ParameterTypeTupel.transformString2Tupel(item);
                attributeMappings.put(keyValuePair[0], keyValuePair[1]);
            }
            // Only keys present in the mapping count; for example, a mapping holding only "color"
            // fails here on "value".
            for (int i = 0; i < METADATA_ATTRIBUTES_REQUIRED.length; i++) {
                if (!attributeMappings.containsKey(METADATA_ATTRIBUTES_REQUIRED[i])) {
                    throw new UserError(this, "rmx_webapp_builder.validation.exampleset_attribute_missing", METADATA_ATTRIBUTES_REQUIRED[i]);
                }
            }

            // The reader turns each example set row into one series entry, renaming expected keys
            // to actual attributes through the mapping, and the resulting list becomes the
            // "series" setting.
            ComponentSettingsReader reader = new ComponentSettingsReader(seriesDefInputPortData);
            reader.setOptionExpectedToActualMapping(attributeMappings);
            component.getComponentSettings().set("series", reader.readList());
        }
        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Own parameters come first; the parent's parameters are appended at the end.
        List<ParameterType> types = new ArrayList<ParameterType>();

        types.add(new ParameterTypeBoolean(PARAMETER_MULTIPLE_SERIES, "allows the input of multiple series chart.", false));

        // Each tuple pairs a key chosen from METADATA_ATTRIBUTES_ALL_KEYS with an attribute picked
        // from the series definition port's example set.
        ParameterTypeEnumeration columnsMappingEnumerationParam = new ParameterTypeEnumeration(PARAMETER_COLUMNS_MAPPING, "", new ParameterTypeTupel("expected_to_actual",
                "Maps the expected configuration keys to the actual attributes in the ExampleSet", new ParameterTypeStringCategory("key", "",
                        METADATA_ATTRIBUTES_ALL_KEYS), new ParameterTypeAttribute("value", "", seriesDefInputPort)));
        // The mapping is tied to the multiple series flag through a boolean condition.
        columnsMappingEnumerationParam
                .registerDependencyCondition(new BooleanParameterCondition(getParameterHandler(), PARAMETER_MULTIPLE_SERIES, true, true));
        types.add(columnsMappingEnumerationParam);

        types.add(new ParameterTypeString(PARAMETER_DATA_OBJECT_NAME,
                "Name of the data object to be used. The specified data object needs to be created previously using the Publish as Web App Object operator.",
                false));

        if (supportXAxis()) {
            types.add(new ParameterTypeString(PARAMETER_X_AXIS_ATTRIBUTE,
                    "Object's attribute which will be used as labels (for the horizontal axis).", false, false));
            types.add(new ParameterTypeString(PARAMETER_X_AXIS_TITLE, "Title for the X-Axis.", true, false));
        }

        ParameterTypeString valueAttributeParameter;

        // The value, colour and tooltip parameters exist only when the subclass supports a simple
        // value attribute. Colour and tooltip additionally need their own flags.
        if (supportSimpleValueAttribute()) {

            valueAttributeParameter =
                    new ParameterTypeString(PARAMETER_DATA_VALUE, "Object's attribute which will be used as values (for the vertical axis).", false, false);
            // The value parameter is tied to the multiple series flag; generateComponent ignores
            // it when that flag is on.
            BooleanParameterCondition condition = new BooleanParameterCondition(getParameterHandler(), PARAMETER_MULTIPLE_SERIES, true, false);
            valueAttributeParameter.registerDependencyCondition(condition);
            types.add(valueAttributeParameter);

            // Colour and tooltip share this second condition, which differs from the value
            // condition only in its third argument.
            condition = new BooleanParameterCondition(getParameterHandler(), PARAMETER_MULTIPLE_SERIES, false, false);

            if (supportColorAttribute()) {
                ParameterTypeString colorAttributeParameter =
                        new ParameterTypeString(PARAMETER_DATA_COLOR, "Object's attribute which will be used as color. By default items are colored in a rainbow manner. (It is also possible to enter a hexadecimal color: i.e. #66ccff)",
                                true, false);
                colorAttributeParameter.registerDependencyCondition(condition);
                types.add(colorAttributeParameter);
            }

            if (supportTooltipAttribute()) {
                ParameterTypeString tooltipAttributeParameter =
                        new ParameterTypeString(PARAMETER_DATA_TOOLTIP, "Object's attribute which will be used as tooltip.", true, false);
                tooltipAttributeParameter.registerDependencyCondition(condition);
                types.add(tooltipAttributeParameter);
            }

        }

        types.add(new ParameterTypeString(PARAMETER_Y_AXIS_TITLE, "Title for the Y-Axis.", true, false));
        // The y axis bounds accept the full int range and are optional. generateComponent reads
        // them back as strings, so an unset bound is left out of the yAxis setting.
        types.add(new ParameterTypeInt(PARAMETER_Y_AXIS_START, "Start position for the axis, the value of the first unit.", Integer.MIN_VALUE, Integer.MAX_VALUE,
                true));
        types.add(new ParameterTypeInt(PARAMETER_Y_AXIS_END, "Max value for the axis, the last unit", Integer.MIN_VALUE, Integer.MAX_VALUE, true));
        types.add(new ParameterTypeInt(PARAMETER_Y_AXIS_STEP, "Distance between each unit (sampling frequency).", Integer.MIN_VALUE, Integer.MAX_VALUE,
                true));

        types.addAll(super.getParameterTypes());
        return types;
    }

    /**
     * Gates the x axis parameters and the xAxis setting together.
     */
    public abstract boolean supportXAxis();

    /**
     * Gates the value, colour and tooltip parameters, and the value and tooltip settings, which
     * are written only in single-series mode.
     */
    public abstract boolean supportSimpleValueAttribute();

    /**
     * Gates both the colour parameter and the colour setting.
     */
    public abstract boolean supportColorAttribute();

    /**
     * Consulted only when declaring parameters; the tooltip setting itself is guarded by
     * supportSimpleValueAttribute and a non-null tooltip parameter.
     */
    public abstract boolean supportTooltipAttribute();

}
