/*
 * Lays out inner subprocesses as columns under the cols key, each holding its connected components
 * as rows, and writes the result as a layout view. generateComponent takes the inherited container
 * settings and fills gaps for unconnected subprocesses. It then applies margin, padding, border
 * type and per-column header, gravity and id, and may finally wrap the whole layout in a
 * scrollview. Subclasses steer this through hooks for the default border type, header support and
 * scroll view support. findRecursively walks the cols and rows tree to detect nested multiviews.
 */
package com.elnoza.operator.webapp.component.layout;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ListSettingValue;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.objects.webapp.settings.StringSettingValue;
import com.elnoza.operator.webapp.component.AbstractContainerComponentOperator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class LayoutOperator extends AbstractContainerComponentOperator {

    public static final String LAYOUT_BODY = "body";
    public static final String PARAMETER_MARGIN = "margin";
    public static final String PARAMETER_PADDING = "padding";
    public static final String PARAMETER_PADDING_X = "padding_horizontally";
    public static final String PARAMETER_PADDING_Y = "padding_vertically";
    public static final String PARAMETER_BORDER_TYPE = "border_type";
    public static final String PARAMETER_HEADER = "header";
    public static final String PARAMETER_COLUMNS_CONFIG = "columns_configuration";

    public LayoutOperator(OperatorDescription description) {
        super(description);
    }

    public LayoutOperator(OperatorDescription description, Class<? extends ResultObjectAdapter> outputPortClass) {
        super(description, outputPortClass);
    }


    @Override
    public boolean isSupportingTooltip() {
        return false;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // Appends to the inherited list rather than building a new one, so the inherited types
        // come first.
        List<ParameterType> types = super.getParameterTypes();

        ParameterTypeString headerParam = new ParameterTypeString(PARAMETER_HEADER, "the header", true, false);
        // The condition calls isSupportingHeader each time it is checked, not once when the
        // parameter is created.
        headerParam.registerDependencyCondition(new ParameterCondition(getParameterHandler(), false) {

            @Override
            public boolean isConditionFullfilled() {
                return isSupportingHeader();
            }
        });
        types.add(headerParam);

        // Each enumeration entry is one column's tupel of header, gravity and id;
        // generateComponent matches entries to columns by position.
        types.add(new ParameterTypeEnumeration(PARAMETER_COLUMNS_CONFIG, "layout id, header, gravity",
                new ParameterTypeTupel("Header, Gravity and Id", "",
                        new ParameterType[] { new ParameterTypeString("header", ""),
                                new ParameterTypeDouble("gravity", "", 0.1, 100000, false), new ParameterTypeString("id", "") })));
        types.add(new ParameterTypeInt(PARAMETER_MARGIN, "defines the space around elements (applies the specified value to all elements)", -100000, 100000,
                true));
        types.add(new ParameterTypeInt(PARAMETER_PADDING,
                "defines the space between the element borders and content (applies the specified value to all sides)", -100000, 100000, true));
        types.add(new ParameterTypeInt(PARAMETER_PADDING_X,
                "sets the right and left padding (applies the specified value to both sides)", -100000, 100000, true));
        types.add(new ParameterTypeInt(PARAMETER_PADDING_Y,
                "sets the top and bottom padding (applies the specified value to both sides)", -100000, 100000, true));
        // The default comes from getDefaultBorderType, which subclasses can override.
        ParameterType type = new ParameterTypeStringCategory(PARAMETER_BORDER_TYPE, "defines the type of layout borders " + "<br />" + "line" + "\r\n"
                + "cells with border (default)" + "\r\n" + "clean" + "\r\n" + "cells without border" + "\r\n" + "wide" + "\r\n"
                + "cells with border and wide space between siblings" + "\r\n" + "space" + "\r\n"
                + "cells with border and wide space between siblings plus padding from the parent container" + "\r\n" + "form" + "\r\n"
                + "cells without border and with padding around all of them", new String[] { "line", "clean", "wide", "space", "form" },
                getDefaultBorderType(), false);
        types.add(type);

        // This loop also marks the inherited types non-expert.
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }
        return types;
    }

    @Override
    public WebAppComponentObject generateComponent() throws OperatorException {

        WebAppComponentObject component = super.generateComponent();

        ListSettingValue columns = (ListSettingValue) component.getComponentSettings().get(getContainerKey());

        int numberOfSubprocesses = getNumberOfSubprocesses();
        // check for subprocesses without connected inner sinks and add an empty container for them
        for (int i = 0; i < numberOfSubprocesses; i++) {
            // A subprocess with no connected inner sink gets an empty column inserted at its own
            // index, which keeps column positions equal to subprocess indices. For example, with
            // three subprocesses, only the second unconnected, and an inherited list [A, C], the
            // list becomes [A, {}, C]. The ascending loop matters, since each insert shifts the
            // later entries.
            if (getSubprocess(i).getInnerSinks().getNumberOfConnectedPorts() == 0) {
                columns.add(i, new ComplexSettingValue());
            }
        }

        // get configurations for the layout and set it in the component
        String header = isParameterSet(PARAMETER_HEADER) ? getParameterAsTranslatedString(PARAMETER_HEADER) : getName();

        // The header is the translated parameter when set and the operator's name otherwise.
        component.getComponentSettings().set("view", "layout").set("header", header);
        // Each spacing value is wrapped as a RawSettingValue and added through setIfNotEmpty, so
        // an empty value is left out.
        component.getComponentSettings().setIfNotEmpty("margin", new RawSettingValue(getParameterAsString(PARAMETER_MARGIN)));
        component.getComponentSettings().setIfNotEmpty("padding", new RawSettingValue(getParameterAsString(PARAMETER_PADDING)));
        component.getComponentSettings().setIfNotEmpty("paddingX", new RawSettingValue(getParameterAsString(PARAMETER_PADDING_X)));
        component.getComponentSettings().setIfNotEmpty("paddingY", new RawSettingValue(getParameterAsString(PARAMETER_PADDING_Y)));
        component.getComponentSettings().setIfNotEmpty("type", getParameterAsString(PARAMETER_BORDER_TYPE));

        // set the configurations of each column
        String configs = getParameterAsString(PARAMETER_COLUMNS_CONFIG);
        String[] config = ParameterTypeEnumeration.transformString2Enumeration(configs);

        List<AbstractSettingValue> columnValues = columns.getSettings();
        // Configuration entries and columns are paired by index, and the loop stops at the shorter
        // list. With three columns and two entries, only the first two columns are configured, and
        // extra entries are ignored.
        for (int i = 0; i < config.length && i < columnValues.size(); i++) {
            ComplexSettingValue col = (ComplexSettingValue) columnValues.get(i);
            // Tupel slots are header, gravity and id in that order, matching the tuple type
            // declared in getParameterTypes.
            String[] tupel = ParameterTypeTupel.transformString2Tupel(config[i]);
            col.setIfNotEmpty("header", tupel[0]);
            col.setIfNotEmpty("gravity", new RawSettingValue(tupel[1]));
            col.setIfNotEmpty("id", tupel[2]);
        }

        // The layout is returned unwrapped when scroll views are not supported and no nested view
        // has the string view type multiview.
        if (!isSupportingScrollView() && !findRecursively(component.getComponentSettings(), view -> {
            if (view instanceof ComplexSettingValue) {
                AbstractSettingValue viewType = ((ComplexSettingValue) view).get("view");
                if(viewType instanceof StringSettingValue)
                    return viewType.toString().equals("multiview"); // a multiview will always need a scrollview
            }
            return false;
        }).isPresent()) {
            return component;
        }

        // if any of the subcomponents is a multiview element or scroll views are supported, this layout
        // is wrapped inside a scrollview. the scrollview takes over the id and gravity of this
        // layout and copies its borderless and header settings

        // extract id, gravity settings from the current full layout to apply them to the scrollview
        // wrapper
        AbstractSettingValue id = component.getComponentSettings().get("id");
        // id and gravity are removed from the layout so that they live only on the wrapping
        // scrollview.
        component.getComponentSettings().unset("id");

        AbstractSettingValue gravity = component.getComponentSettings().get("gravity");
        component.getComponentSettings().unset("gravity");

        WebAppComponentObject containingComponent = new WebAppComponentObject();
        // borderless and header are copied rather than moved, so the inner layout keeps them too;
        // the original settings become the scrollview body.
        containingComponent.getComponentSettings().set("view", "scrollview").setIfNotEmpty("id", id)
                .copy("borderless", component.getComponentSettings()).copy("header", component.getComponentSettings()).setIfNotEmpty("gravity", gravity)
                .set("scroll", "auto").set("body", component.getComponentSettings());
        return containingComponent;
    }

    @Override
    protected boolean isSupportingMultipleContainers() {
        return true;
    }

    @Override
    protected String getContainerKey() {
        // cols here and rows for children are the same keys findRecursively descends into.
        return "cols";
    }

    @Override
    protected String getContainerSubprocessName() {
        return "Column";
    }

    @Override
    protected String getChildKey() {
        return "rows";
    }

    @Override
    protected String getChildPortName() {
        return "row";
    }

    @Override
    protected int getMinNumberOfChildren() {
        return 0;
    }

    protected String getDefaultBorderType() {
        // Subclasses override this to change the border type default offered in getParameterTypes.
        return "clean";
    }

    protected boolean isSupportingScrollView() {
        // A subclass returning true gets its layout wrapped in a scrollview even when it contains
        // no multiview.
        return false;
    }

    /**
     * Recurses up the parent chain, so a stack of nested layouts qualifies only when the topmost
     * layout's parent is a TabViewOperator.
     */
    protected boolean isSupportingHeader() {
        // a header is only supported inside a layout supporting headers or inside a tab view
        return getParent() instanceof LayoutOperator && ((LayoutOperator) getParent()).isSupportingHeader()
                || getParent() instanceof TabViewOperator ;
    }

    @Override
    public boolean isSettingIdRequired() {
        return getParent() instanceof ViewContainerComponent;
    }

    /**
     * Looks up the list under key on the layout itself and, if it is absent there, one level down
     * inside the layout's body setting. This covers a layout already wrapped in a scrollview.
     * Returns null when neither place holds the key.
     */
    public static ListSettingValue getColumns(ComplexSettingValue layout, String key) {
        AbstractSettingValue columns = layout.get(key);
        if (columns == null && layout.get(LAYOUT_BODY) != null)
            columns = ((ComplexSettingValue) layout.get(LAYOUT_BODY)).get(key);
        return (ListSettingValue) columns;
    }

    public static Optional<AbstractSettingValue> findRecursively(AbstractSettingValue node, Predicate<AbstractSettingValue> condition) {
        // Depth-first and pre-order: the node itself is tested first, then each column subtree,
        // then each row subtree, and the first match ends the search. Only the cols and rows lists
        // are descended into, so nodes reachable only through other keys such as body are not
        // visited.
        if (condition.test(node)) {
            return Optional.of(node);
        } else if (node instanceof ComplexSettingValue) {
            AbstractSettingValue cols = ((ComplexSettingValue) node).get("cols");
            AbstractSettingValue rows = ((ComplexSettingValue) node).get("rows");

            Optional<AbstractSettingValue> result = Optional.empty();
            // check the columns first
            if (cols != null && !cols.isEmpty()) {
                for (AbstractSettingValue column : ((ListSettingValue) cols).getSettings()) {
                    result = findRecursively(column, condition);
                    if (result.isPresent())
                        break;
                }
            }
            // if not found yet check the rows
            if (!result.isPresent() && rows != null && !rows.isEmpty()) {
                for (AbstractSettingValue row : ((ListSettingValue) rows).getSettings()) {
                    result = findRecursively(row, condition);
                    if (result.isPresent())
                        break;
                }
            }

            // the search result within the columns, otherwise within the rows, empty if nothing was found
            return result;
        }
        // A node that fails the test and is not a ComplexSettingValue ends that branch.
        return Optional.empty();
    }

}
