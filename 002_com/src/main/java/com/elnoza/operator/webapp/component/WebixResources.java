/*
 * Holds the string constants used to build Webix front-end configuration: icon names, a table
 * mapping Java date patterns to Webix ones, event names, attribute keys grouped by component kind,
 * and view type names. Two static helpers work on these tables. toWebixDateFormat rewrites a Java
 * date pattern through DATE_FORMAT_DICT, and as a side effect it reorders that shared array.
 * getAllConstantsOf uses reflection to collect the static String constants of a class such as
 * WebixAttribute or WebixViewType.
 */
package com.elnoza.operator.webapp.component;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public final class WebixResources {

    /**
     * A non exhaustive list of already bundled icon types in Webix. (The icons
     * defined by {@link #FA_ICONS} are also valid)
     */
    public static final String[] WX_ICONS =
            new String[]{"wxi-angle-down", "wxi-angle-left", "wxi-angle-right", "wxi-angle-up", "wxi-angle-double-right", "wxi-angle-double-left",
                         "wxi-clock", "wxi-calendar", "wxi-search", "wxi-dots", "wxi-close", "wxi-checkbox-marked", "wxi-checkbox-blank", "wxi-trash",
                         "wxi-pencil", "wxi-eye", "wxi-eye-slash", "wxi-columns", "wxi-drag", "wxi-check", "wxi-underline", "wxi-bold", "wxi-italic",
                         "wxi-sync", "wxi-plus-square", "wxi-minus-square", "wxi-menu-down", "wxi-menu-right", "wxi-menu-left", "wxi-folder",
                         "wxi-folder-open", "wxi-file", "wxi-close-circle", "wxi-alert", "wxi-radiobox-blank", "wxi-radiobox-marked", "wxi-angle-double-down",
                         "wxi-angle-double-up", "wxi-plus-circle", "wxi-minus-circle", "wxi-plus", "wxi-minus", "wxi-download", "wxi-user"};
    /**
     * Each entry holds two space-separated CSS class names, a style class followed by an icon
     * class, and is used as one icon value.
     */
    public static final String[] FA_ICONS =
            new String[]{"fas fa-search", "fas fa-user", "fas fa-th-list", "fas fa-check", "fas fa-times", "fas fa-power-off", "fas fa-cog",
                         "fas fa-home", "fas fa-refresh", "fas fa-lock", "fas fa-tag", "fas fa-print", "fas fa-pencil", "fas fa-question-circle",
                         "fas fa-info-circle", "fas fa-calendar", "fas fa-table"};
    /**
     * ICONS lists FA_ICONS first and then WX_ICONS. It is a new array filled once at class
     * initialisation, so later edits to elements of the two source arrays do not show up in it.
     */
    public static final String[] ICONS = Stream.concat(Arrays.stream(FA_ICONS), Arrays.stream(WX_ICONS)).toArray(String[]::new);

    /**
     * Mapping of Java date format patterns to their Webix counterparts.
     */
    public static final String[][] DATE_FORMAT_DICT = new String[][]{
            new String[]{"dd", "%d"}, new String[]{"d", "%j"}, new String[]{"EEEE", "%l"}, new String[]{"EEE", "%D"},

            new String[]{"MMMM", "%F"}, new String[]{"MMM", "%M"}, new String[]{"MM", "%m"}, new String[]{"M", "%n"},

            new String[]{"yyyy", "%Y"}, new String[]{"yy", "%y"},

            new String[]{"hh", "%h"}, new String[]{"h", "%h"},

            new String[]{"KK", "%g"}, new String[]{"HH", "%H"}, new String[]{"K", "%G"},

            new String[]{"mm", "%i"},

            new String[]{"ss", "%s"}, new String[]{"SSS", "%S"},

            new String[]{"a", "%A"}

    };


    /**
     * General purpose Webix events, optionally with arguments.
     */
    public enum WebixEvents {
        /**
         * The enum name and the Webix event differ here: Click prints as "onItemClick", not
         * "onClick".
         */
        Click("onItemClick"),
        AfterSelect("onAfterSelect"),
        Change("onChange"),
        /**
         * A derived constant reuses the event name of its base. ChangeToOn prints "onChange(1)"
         * and ChangeToOff prints "onChange(0)". The base constant must be declared earlier in the
         * enum, because it is read while the derived constant is being constructed.
         */
        ChangeToOn(Change, "1") ,
        ChangeToOff(Change, "0"),
        FileUploadComplete("onUploadComplete");


        /**
         * Raw Webix event name, without any argument list.
         */
        private String webixEvent;
        /**
         * Extra arguments for the event; this is an empty array when the constructor gets no
         * varargs.
         */
        private String[] args;

        WebixEvents(String value, String... args) {
            this.webixEvent = value;
            this.args = args;
        }
        /**
         * Only the base's event name is copied, and the base's own args are not inherited.
         * ChangeToOn(Change, "1") therefore ends up with exactly one argument, "1".
         */
        WebixEvents(WebixEvents base, String... args) {
            this(base.webixEvent, args);
        }

        /**
         * With no args the bare event name comes back. Otherwise the args are joined with commas
         * inside parentheses, so the args "a" and "b" on Change give "onChange(a,b)".
         */
        public String toString() {
            if (args.length > 0) {
                String paramsParsed = String.join(",", args);
                return MessageFormat.format("{0}({1})", webixEvent, paramsParsed);
            }
            return webixEvent;
        }
    }


    /**
     * These are the literal keys written into generated component settings, so changing a value
     * changes the generated output. ComponentOperator.defaultGenerateComponent writes ID,
     * DISABLED, CSS, BORDERLESS, HIDDEN, GRAVITY, the width and height keys and, when tooltips are
     * supported, the three tooltip keys.
     */
    public static final class WebixAttribute {

        public final static String VIEW = "view";
        public final static String BORDERLESS = "borderless";
        public final static String CSS = "css";
        public final static String DISABLED = "disabled";
        public final static String GRAVITY = "gravity";
        public final static String HEIGHT = "height";
        public final static String HIDDEN = "hidden";
        public final static String ID = "id";
        /**
         * defaultGenerateComponent first sets WIDTH to 0 and then overwrites it with the middle
         * entry of the width tuple. MIN_WIDTH comes from the first entry and MAX_WIDTH from the
         * third. The height keys follow the same pattern.
         */
        public final static String WIDTH = "width";
        public final static String MAX_HEIGHT = "maxHeight";
        public final static String MAX_WIDTH = "maxWidth";
        public final static String MIN_HEIGHT = "minHeight";
        public final static String MIN_WIDTH = "minWidth";
        public final static String NAME = "name";
        public static final String VALUE = "value";
        public static final String LABEL = "label";
        public static final String PLACEHOLDER = "placeholder";
        public static final String READONLY = "readonly";
        public static final String REQUIRED = "required";
        public static final String ALIGN = "align";
        public static final String TYPE = "type";
        public static final String VALIDATE_EVENT = "validateEvent";
        public static final String VALIDATE = "validate";
        public static final String HOTKEY = "hotkey";
        public static final String AUTO_HEIGHT = "autoheight";
        public static final String AUTO_WIDTH = "autowidth";
        public static final String URL = "url";
        public static final String COLUMNS = "columns";
        public static final String HEADER = "header";
        public static final String NAVIGATION = "navigation";
        public static final String POSITION = "position";
        public static final String COLLAPSED = "collapsed";
        public static final String DATA = "data";
        public static final String DATA_OBJECT_NAME = "owc_webapp_object_name";
        public static final String DATA_OBJECT_MAPPING = "owc_webapp_object_mapping";
        /**
         * The three tooltip keys are written only by operators whose isSupportingTooltip returns
         * true. Their values come from the tooltip, tooltip_icon and tooltip_icon_align
         * parameters.
         */
        public static final String TOOLTIP = "tooltip";
        public static final String TOOLTIP_ICON = "tooltipIcon";
        public static final String TOOLTIP_ICON_ALIGN = "tooltipIconAlign";
        public static final String ACTION_DIRECT_SUFFIX = "_action_direct";
        public static final String CUSTOM_SYNC = "owc_sync";
        public static final String CUSTOM_ACTIONS = "actions";
        public static final String CUSTOM_BACKING_VARIABLE = "backing_variable";
        public static final String CUSTOM_DYNAMIC_VIEW_CONTAINER = "dynamic_view_container";
        public static final String TEMPLATE = "template";
        public static final String MARGIN = "margin";
        public static final String PADDING = "padding";
        public static final String PADDING_X = "paddingX";
        public static final String PADDING_Y = "paddingY";
        public static final String ANIMATE = "animate";
        public static final String ADJUST  = "adjust";
        public static final String ATTRIBUTES = "attributes";
        public static final String SOURCE = "src";
        public static final String ICON = "icon";
        public static final String SAVE = "save";
        public static final String SCROLL = "scroll";
        public static final String SCROLL_X = "scrollX";
        public static final String SCROLL_Y = "scrollY";
        public static final String FORMAT = "format";
        public static final String CUSTOM_PARSER_SUFFIX = "_parser";
        public static final String CUSTOM_PREPROCESSING =  "preprocessing";
        public static final String BODY = "body";
        /**
         * The constants of nested classes are fields of those classes, so
         * getAllConstantsOf(WebixAttribute.class) does not return them. Each nested class must be
         * passed on its own.
         */
        public final static class Editors {
            public static final String OPTIONS = "options";
            public static final String STEP = "step";
            public static final String MIN = "min";
            public static final String MAX = "max";
            public static final String TIMEPICKER = "timepicker";
            public static final String LABEL_ALIGN = "labelAlign";
            public static final String LABEL_POSITION = "labelPosition";
            public static final String LABEL_WIDTH = "labelWidth";
            public static final String INPUT_WIDTH = "inputWidth";

        }
        /**
         * Some values repeat across groups: ALIGN here equals WebixAttribute.ALIGN, and AXIS_MIN
         * and AXIS_MAX equal Editors.MIN and Editors.MAX.
         */
        public final static class Highchart {

            public static final String SERIES = "series";
            public static final String MODULES = "modules";
            public static final String SETTINGS = "settings";
            public static final String TITLE = "title";
            public static final String SUBTITLE = "subtitle";
            public static final String TEXT = "text";
            public static final String LEGEND = "legend";
            public static final String LEGEND_LAYOUT = "layout";
            public static final String ALIGN = "align";
            public static final String ALIGN_VERTICAL = "verticalAlign";
            public static final String Y_AXIS = "yAxis";
            public static final String X_AXIS = "xAxis";
            public static final String AXIS_TICK = "tickInterval";
            public static final String AXIS_MIN = "min";
            public static final String AXIS_MAX = "max";

            /**
             * NAME and MAPPING_NAME are both "name", and MAPPING_VALUE is "value".
             * getAllConstantsOf(Series.class) therefore returns "name" twice, because it keeps
             * duplicates.
             */
            public static final class Series {

                public static final String LABEL = "label";
                public static final String MAPPING_X = "x";
                public static final String MAPPING_Y = "y";
                public static final String MAPPING_LOW = "low";
                public static final String MAPPING_HIGH = "high";
                public static final String MAPPING_Z = "z";
                public static final String MAPPING_NAME = "name";
                public static final String MAPPING_COLOR = "color";

                public static final String NAME = "name";
                public static final String DESCRIPTION = "description";
                public static final String TYPE = "type";
                public static final String COLOR = "color";
                public static final String MAPPING = "mapping";
                public static final String MAPPING_VALUE = "value";
                public static final String OPTION_SHOW_LEGEND = "showInLegend";
            	public static final String DASH_STYLE = "dashStyle";
            	
            }

        }
        public final static class Chart {

            public static final String SERIES = "series";
            public static final String Y_AXIS = "yAxis";
            public static final String Y_VALUE = "yValue";
            public static final String X_AXIS = "xAxis";
            public static final String X_VALUE = "xValue";
            public static final String LABEL = "label";
            public static final String VALUE = "value";
            public static final String COLOR = "color";
            public static final String GRADIENT = "gradient";
            public static final String START = "start";
            public static final String STEP = "step";
            public static final String END = "end";
            public static final String TITLE = "title";
  
        }

        /**
         * Keys for the child lists of a container: COLS holds children laid out side by side, and
         * ROWS holds children stacked vertically.
         */
        public static class Container {
            public final static String COLS = "cols";
            public final static String ROWS = "rows";
        }
    }

    /**
     * The types of views for a Webix component.
     *
     */
    public final static class WebixViewType {

        /**
         * Some constant names differ from their values, such as SELECT with "richselect" and DATE
         * with "datepicker". Code that compares view strings must use the values.
         */
        public final static String COUNTER = "counter";
        public final static String RADIO = "radio";
        public final static String COMBO = "combo";
        public static final String SELECT = "richselect";
        public final static String TEXT = "text";
        public final static String DATE = "datepicker";
        public final static String CHECK = "checkbox";
        public static final String CHART = "chart";
        public final static String UPLOADER = "uploader";
        public final static String DATATABLE = "datatable";
        public final static String SIDEBAR = "sidebar";
        public final static String LAYOUT = "layout";
        public final static String LAYOUT_FLEX = "flexlayout";
        public final static String VIEW_SCROLL = "scrollview";
        public final static String TOOLBAR = "toolbar";
        public final static String VIEW_MULTI = "multiview";
        public final static String BUTTON = "button";
        public final static String LABEL = "label";
        public final static String TEMPLATE = "template";
        public final static String SLIDER ="slider";
        public final static String TREE = "tree";
        public final static String VIEW_TABVIEW = "tabview";
        public final static String ACCORDION = "accordion";
        public final static String FORM = "form";

    }

    /**
     * Turns a Java date pattern into a Webix one by replacing each Java pattern letter group with
     * its token from DATE_FORMAT_DICT. Characters that have no entry, such as separators, are
     * kept.
     */
    public static String toWebixDateFormat(String javaDateFormat) {
        // The list is a view backed by DATE_FORMAT_DICT, so sorting it reorders the rows of that
        // public array in place. The pairs themselves stay unchanged.
        List<String[]> dictList = Arrays.asList(DATE_FORMAT_DICT);
        // ensure to replace the long named attributes first.
        dictList.sort(Comparator.comparingInt(value -> -value[0].length()));
        // replaceEach scans the text once and does not rescan what it has inserted. Where several
        // keys match at the same position, the one listed first wins, which is why the list is
        // sorted longest first. For "dd.MM.yyyy", "dd" beats "d", "MM" beats "M" and "yyyy" beats
        // "yy", giving "%d.%m.%Y". A null pattern comes back as null.
        return StringUtils.replaceEach(javaDateFormat, dictList.stream().map(e -> e[0]).toArray(String[]::new),
                                       dictList.stream().map(e -> e[1]).toArray(String[]::new));
    }

    /**
     * Collects the values of the static fields whose declared type is exactly String. The list
     * order follows getDeclaredFields, whose order the JVM does not guarantee.
     */
    public static List<String> getAllConstantsOf(Class source) {
        Field[] declaredFields = source.getDeclaredFields();
        List<String> staticFields = new LinkedList<String>();
        for (Field field : declaredFields) {
            if (Modifier.isStatic(field.getModifiers())) {
                // The type must be exactly String. String[] fields such as ICONS are skipped, and
                // so are enum constants, whose type is the enum itself.
                if (field.getType() == String.class) {
                    try {
                        // Passing null as the target works because the field is static.
                        staticFields.add((String) field.get(null));
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read is left out of the result, and the loop goes
                        // on with the next field.
                        e.printStackTrace();
                    }
                }
            }
        }
        // The list can be empty, for example for a class that declares no static String fields.
        return staticFields;
    }

}
