package com.elnoza.operator.webapp.component;

import com.elnoza.objects.webapp.WebAppComponentObject;
import com.elnoza.objects.webapp.settings.AbstractSettingValue;
import com.elnoza.objects.webapp.settings.ComplexSettingValue;
import com.elnoza.objects.webapp.settings.ComponentSettingObserver;
import com.elnoza.objects.webapp.settings.RawSettingValue;
import com.elnoza.operator.webapp.CreateWebAppOperator;
import com.elnoza.operator.webapp.component.WebixResources.WebixAttribute;
import com.elnoza.parameter.ParameterTypeIcon;
import com.elnoza.parameter.WebAppVariablesSuggestionProvider;
import com.elnoza.parameters.conditions.NonEmptyStringParameterCondition;
import com.elnoza.operator.process.AnonymousProcess;
import com.elnoza.process.IncludedProcess;
import com.elnoza.tools.ReflectionTools;
import com.elnoza.tools.Translator;
import com.elnoza.webapp.WebAppExpression;
import com.solrevex.Process;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.TextType;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Mixin for operators that contribute a component to a generated WebApp. It declares the shared
 * parameters and builds the component settings from them.
 */
public interface ComponentOperator extends ParameterHandler {

    /**
     * A common Webix attribute for inserting custom CSS style to the component.
     */
    String PARAMETER_CSS = "css_class";
    /**
     * Defines the relative size of the component.
     */
    String PARAMETER_GRAVITY = "gravity";
    /**
     * Common parameter for the height of the component (in pixels).
     */
    String PARAMETER_HEIGHT = "height";
    /**
     * Tooltip is a small text that appears on hovering the mouse pointer of the user over the
     * component.
     */
    String PARAMETER_TOOLTIP = "tooltip";
    /**
     * The icon which will be added to the label. The tooltip is then displayed only if the user
     * hovers with the mouse above this icon. When leaving this parameter empty, the tooltip is
     * displayed whenever the user hovers over any part of the component.
     */
    String PARAMETER_TOOLTIP_ICON = "tooltip_icon";
    /**
     * Whether the icon is aligned to the left or the right side of the text.
     */
    String PARAMETER_TOOLTIP_ALIGN = "tooltip_icon_align";
    /**
     * Determines whether the component should be show/hide dynamically to the user. (if it's
     * hidden, it has no area)
     */
    String PARAMETER_HIDDEN = "hidden";
    /**
     * Determines whether the component should be enabled/disabled dynamically. It is making the
     * component is displayed all the time, but the users cannot make any input interaction in
     * contrast to the hidden attribute.
     */
    String PARAMETER_DISABLED = "disabled";
    /**
     * the Id of the component.
     */
    String PARAMETER_ID = "id";
    /**
     * Common parameter for the width of the component (in pixels).
     */
    String PARAMETER_WIDTH = "width";

    /**
     * Detects whether the component has a dedicated representation in the generated WebApp.
     */
    default boolean isComponentViewable() {
        return true;
    }

    /**
     * Detects whether the operator has a parameter for disabling the component.
     */
    default boolean isSupportingDisabling() {
        // The disabled parameter is offered even for components without a view.
        return true;
    }

    /**
     * Detects whether the operator has a parameter for hiding the component.
     */
    default boolean isSupportingHiding() {
        // This only takes effect for viewable components, since the hidden parameter is added only
        // then.
        return true;
    }

    /**
     * Defines whether an operator supports the showing tooltips for labels
     *
     * @return whether tooltip is supported or not.
     */
    default boolean isSupportingTooltip() {
        return false;
    }

    /**
     * Returns if the component requires to have an ID or not
     *
     * @return true if the component requires to have an ID (e.g setter component)
     */
    default boolean isSettingIdRequired() {
        // When true, the id parameter is mandatory and a missing ID is replaced with a generated
        // one.
        return false;
    }

    /**
     * Generates a {@link WebAppComponentObject} representing the component. It contains all
     * meta-data that are later used to generate the frontend code. By default,
     * {@link #defaultGenerateComponent(ComponentOperator)} is used.
     *
     * @return The backend generated WebAppComponentObject
     */
    default WebAppComponentObject generateComponent() throws OperatorException {
        return defaultGenerateComponent(this);
    }

    /**
     * Default implementation of {@link #generateComponent()} for a component which:
     * <ol>
     * <li>has an ID and optionally css classes, a gravity and size settings</li>
     * <li>may be hidden and disabled dynamically (by using WebApp variables as backing)</li>
     * <li>has a dedicated component in the generated WebApp</li>
     * </ol>
     *
     * @param componentOperator
     *         the operator to generate the component for
     * @return the generated component
     */
    static WebAppComponentObject defaultGenerateComponent(ComponentOperator componentOperator) throws OperatorException {
        WebAppComponentObject component = new WebAppComponentObject();

        // the settings of the component
        ComplexSettingValue settings = component.getComponentSettings();

        // A malformed custom ID stops generation here with a UserError. A required but missing ID
        // is replaced by a fresh random one on every generation.
        String finalID = componentOperator.getComponentID();
        settings.setIfNotEmpty(WebixAttribute.ID, finalID);

        // general settings
        settings.setIfNotEmpty(WebixAttribute.DISABLED,
                               WebAppExpression.toWebAppVariableReference(componentOperator.getParameterAsString(PARAMETER_DISABLED), false));
        // add css settings if the component requires a view in the generated components
        if (componentOperator.isComponentViewable()) {
            // Every exception in this block, unchecked ones included, is rethrown as an
            // OperatorException that keeps the original message and cause.
            try {
                // Hidden and disabled hold WebApp variable names, turned into variable references
                // so the frontend can toggle them at runtime. Borderless is always set for
                // viewable components.
                settings.setIfNotEmpty(WebixAttribute.CSS, componentOperator.getParameterAsString(PARAMETER_CSS))
                        .set(WebixAttribute.BORDERLESS, true)
                        .setIfNotEmpty(WebixAttribute.HIDDEN,
                                       WebAppExpression.toWebAppVariableReference(componentOperator.getParameterAsString(PARAMETER_HIDDEN),
                                                                                  false));
                // The alignment is written with set, not setIfNotEmpty, so it is always present;
                // its parameter defaults to "right".
                if (componentOperator.isSupportingTooltip()) {

                    String tooltip = componentOperator.getParameterAsTranslatedString(PARAMETER_TOOLTIP);
                    settings.setIfNotEmpty(WebixAttribute.TOOLTIP, tooltip)
                            .setIfNotEmpty(WebixAttribute.TOOLTIP_ICON, componentOperator.getParameterAsString(PARAMETER_TOOLTIP_ICON))
                            .set(WebixAttribute.TOOLTIP_ICON_ALIGN, componentOperator.getParameterAsString(PARAMETER_TOOLTIP_ALIGN));
                }
            } catch (Exception e) {
                throw new OperatorException(e.getMessage(), e);
            }
            // Gravity is written only when the user set it, so an unset parameter leaves the
            // frontend default in place.
            if (componentOperator.isParameterSet(PARAMETER_GRAVITY)) {
                settings.setIfNotEmpty(WebixAttribute.GRAVITY,
                                       new RawSettingValue(componentOperator.getParameterAsDouble(PARAMETER_GRAVITY)));
            }
            // get the size values
            settings.set(WebixAttribute.WIDTH, 0);
            // The tuple holds min, fixed and max in that order, and only the first two entries are
            // read without a length check. For min 100, fixed left empty and max 400 the result is
            // minWidth 100, width 0, maxWidth 400. Integer.parseInt runs outside the try block, so
            // a non-numeric entry escapes as NumberFormatException, not OperatorException.
            String[] widthTuple = ParameterTypeTupel.transformString2Tupel(componentOperator.getParameterAsString(PARAMETER_WIDTH));
            if (widthTuple[0] != null && !widthTuple[0].isEmpty()) {
                settings.set(WebixAttribute.MIN_WIDTH, Integer.parseInt(widthTuple[0]));
            }
            if (widthTuple[1] != null && !widthTuple[1].isEmpty()) {
                settings.set(WebixAttribute.WIDTH, Integer.parseInt(widthTuple[1]));
            }
            if (widthTuple.length > 2 && widthTuple[2] != null && !widthTuple[2].isEmpty()) {
                settings.set(WebixAttribute.MAX_WIDTH, Integer.parseInt(widthTuple[2]));
            }
            // Unlike width, height gets no 0 default, so the height key is present only when a
            // fixed height is entered.
            String[] heightTuple = ParameterTypeTupel.transformString2Tupel(componentOperator.getParameterAsString(PARAMETER_HEIGHT));
            if (heightTuple[0] != null && !heightTuple[0].isEmpty()) {
                settings.set(WebixAttribute.MIN_HEIGHT, Integer.parseInt(heightTuple[0]));
            }
            if (heightTuple[1] != null && !heightTuple[1].isEmpty()) {
                settings.set(WebixAttribute.HEIGHT, Integer.parseInt(heightTuple[1]));
            }
            if (heightTuple.length > 2 && heightTuple[2] != null && !heightTuple[2].isEmpty()) {
                settings.set(WebixAttribute.MAX_HEIGHT, Integer.parseInt(heightTuple[2]));
            }
        }

        return component;
    }

    /**
     * An undefined id parameter yields null. A defined value that fails isComponentIDValid throws
     * UserError, and an empty or blank value fails the pattern too, so only a null ID reaches the
     * generator. When an ID is required, each call returns a new random ID, so callers that need a
     * stable ID must keep the first result.
     */
    default String getComponentID() throws UserError {
        String customID = null;
        try {
            customID = getParameterAsString(PARAMETER_ID);
            if (customID != null) {
                if (!isComponentIDValid(customID)) {
                    throw new UserError(null, "rmx_webapp_builder.malformed_id", customID);
                }
            }
        } catch (UndefinedParameterError e) {
            // there is no ID assigned
        }
        if (isSettingIdRequired() && (customID == null || customID.trim().isEmpty())) {
            return generateID();
        }
        return customID;
    }

    /**
     * The pattern needs a lowercase letter first and allows one underscore only between letters or
     * digits. So "my_button2" and "myButton" pass, while "Button", "a__b", "name_" and the empty
     * string fail. IDs from generateID start with "_" and therefore never pass.
     */
    static boolean isComponentIDValid(String customID) {
        // a valid HTML id for web applications must:
        // start with lower case characters
        // not contain any spaces
        // may contain only underscores as special characters.
        return customID != null
                && customID.matches("^[a-z](?:[a-z]*|[a-zA-Z0-9]{2,}|[a-zA-Z0-9]+(?:_[a-zA-Z0-9]{2,})*_[a-zA-Z0-9]+)$");
    }

    /**
     * A malformed ID gives null instead of an error, and a required ID is still generated when
     * none is set.
     */
    default String getComponentIDOrNull() {
        try {
            return getComponentID();
        } catch (UserError userError) {
            return null;
        }
    }

    /**
     * Creates an automatic component id in case none of the id are suitable or if the component ID is
     * not needed at all.
     * 
     * @return a random component ID with "`_`" as a prefix
     */
    static String generateID() {
        // The result is "_" plus the 36 characters of a random UUID with hyphens turned into
        // underscores, 37 characters in all.
        return "_" + UUID.randomUUID().toString().replace('-', '_');
    }

    /**
     * @return The operator that creates the parental WebApp. If none can be found in the
     *         process chain, {@code null} is returned.
     */
    default CreateWebAppOperator getWebAppCreator() {
        // This cast requires implementations to be Operator subclasses; otherwise a
        // ClassCastException is thrown.
        final Operator operator = (Operator) this;
        return getWebAppCreator(operator);
    }

    /**
     * Search order: the operator itself, then every operator of its process in getAllOperators
     * order, then the same for each parent process. Included processes expose their parent
     * directly, while anonymous processes are asked through reflection. If that reflective call
     * fails, the search ends with null.
     */
    static CreateWebAppOperator getWebAppCreator(Operator operator) {
        if (operator instanceof CreateWebAppOperator) {
            return (CreateWebAppOperator) operator;
        }

        Process process = operator.getProcess();
        while (process != null) {
            // search in the root process
            for (Operator op : process.getAllOperators()) {
                if (op instanceof CreateWebAppOperator) {
                    return (CreateWebAppOperator) op;
                }
            }
            // search in the parent process
            if (process instanceof IncludedProcess) {
                IncludedProcess includedProcess = (IncludedProcess) process;
                process = includedProcess.getParentProcess();
            } else {

                if (ReflectionTools.isObjectInstanceOf(process, AnonymousProcess.class)) {
                    try {
                        process = (Process) ReflectionTools.executeMethod(process, "getParentProcess");
                    } catch (Exception e) {
                        e.printStackTrace();
                        process = null;
                    }
                } else {
                    process = null;
                }

            }
        }
        return null;
    }

    /**
     * The predicate runs on a parallel stream and may be called from several threads at once. It
     * only sees operators of the requested type, subclasses included, and disabled operators are
     * skipped. The result keeps the order of getAllOperators.
     */
    static <T extends ComponentOperator> List<T> findComponents(Process webappProcess, Class<T> type, Predicate<T> predict) {
        return webappProcess.getAllOperators()
                            .parallelStream()
                            .filter((operator) -> operator.isEnabled() && type.isAssignableFrom(operator.getClass())
                                    && predict.test((T) operator))
                            .map(operator -> (T) operator)
                            .collect(Collectors.toList());
    }

    /**
     * Parameter order in the editor: id first, then css, gravity, the tooltip settings and hidden
     * for viewable components, then disabled, then width and height for viewable components.
     */
    default List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();
        // The id parameter becomes mandatory exactly when isSettingIdRequired is true.
        types.add(new ParameterTypeString(PARAMETER_ID, "The ID of this component. it may be used to refer to this component from other components. This must be unique across the whole WebApp", !isSettingIdRequired(), true));

        // display parameter only if the generated component has a view
        if (isComponentViewable()) {
            types.add(new ParameterTypeString(PARAMETER_CSS, "The name of css class(es), separated by a space, that will be applied to the component", true));
            // The lower bound 0.1 keeps gravity positive.
            ParameterType fillSize = new ParameterTypeDouble(PARAMETER_GRAVITY, "The gravity of the component (1.0 by default). The higher in contrast to all other competing components, the more space it will take up.",
                                                             0.1, 100000, true);
            types.add(fillSize);

            if (isSupportingTooltip()) {
                types.add(new ParameterTypeText(PARAMETER_TOOLTIP, "Tooltip is a small text that appears on hovering the mouse pointer over the component. It may contain hints or some additional information for the component.",
                                                TextType.HTML, true));

                // Tooltip icon and alignment are tied to a condition on the tooltip parameter
                // being non-empty.
                final NonEmptyStringParameterCondition parameterCondition = new NonEmptyStringParameterCondition(this, ComponentOperator.PARAMETER_TOOLTIP, false);

                ParameterTypeIcon tooltipIcon = new ParameterTypeIcon(ComponentOperator.PARAMETER_TOOLTIP_ICON, "The icon which will be added to the label. The tooltip is then displayed only if the user hovers with the mouse above this icon. When leaving this parameter empty, the tooltip is displayed whenever the user hovers over any part of the component.");

                tooltipIcon.setOptional(true);

                // The last argument false makes the category non-editable, so only "left" and
                // "right" can be chosen.
                ParameterType tooltipAlign = new ParameterTypeStringCategory(ComponentOperator.PARAMETER_TOOLTIP_ALIGN, "Whether the icon is aligned to the left or the right side of the text.",
                                                                             new String[] { "left", "right" }, "right", false);
                tooltipAlign.setOptional(true);

                tooltipIcon.registerDependencyCondition(parameterCondition);
                tooltipAlign.registerDependencyCondition(parameterCondition);

                types.add(tooltipIcon);
                types.add(tooltipAlign);
            }
            if (isSupportingHiding()) {
                types.add(new ParameterTypeSuggestion(PARAMETER_HIDDEN, "WebApp Variable that indicates whether the component will be hidden or not. (please note that the variable must have a boolean value)",
                                                      new WebAppVariablesSuggestionProvider(), true));
            }
        }
        if (isSupportingDisabling()) {
            types.add(new ParameterTypeSuggestion(PARAMETER_DISABLED, "WebApp Variable that Indicates whether the component is disabled or not. (please note that the variable must have a boolean value)",
                                                  new WebAppVariablesSuggestionProvider(), true));
        }
        if (isComponentViewable()) {
            // Every entry is bounded from 0 to Integer.MAX_VALUE, so accepted values fit
            // Integer.parseInt in defaultGenerateComponent.
            types.add(new ParameterTypeTupel(PARAMETER_WIDTH, "The min, fixed and maximal width. All optional and in pixels.",
                    new ParameterType[]{
                            new ParameterTypeInt(PARAMETER_WIDTH, "Minimal Width", 0, Integer.MAX_VALUE, true),
                            new ParameterTypeInt(PARAMETER_WIDTH, "Fixed Width", 0, Integer.MAX_VALUE, true),
                            new ParameterTypeInt(PARAMETER_WIDTH, "Maximal Width", 0, Integer.MAX_VALUE, true)
                    }));
            types.add(new ParameterTypeTupel(ComponentOperator.PARAMETER_HEIGHT, "The min, fixed and maximal height. All optional and in pixels.",
                    new ParameterType[]{
                            new ParameterTypeInt(ComponentOperator.PARAMETER_HEIGHT, "Minimal Height", 0, Integer.MAX_VALUE, true),
                            new ParameterTypeInt(ComponentOperator.PARAMETER_HEIGHT, "Fixed Height", 0, Integer.MAX_VALUE, true),
                            new ParameterTypeInt(ComponentOperator.PARAMETER_HEIGHT, "Maximal Height", 0, Integer.MAX_VALUE, true)
                    }));
        }
        return types;
    }

    /**
     * Returns the parameter as a non-empty component ID or throws an error if the value of the
     * parameter is not a valid ID
     *
     * @param parameter
     *         the name of the parameter
     * @return the value of the parameter
     * @throws UserError
     *         if the value of the parameter is not a valid ID
     */
    default String getParameterAsComponentID(String parameter) throws UserError {
        return getParameterAsComponentID(this, parameter);
    }

    /**
     * Unlike getComponentID there is no fallback: an unset, empty or malformed value all end in
     * UserError, so a returned ID is never null.
     */
    static String getParameterAsComponentID(ParameterHandler handler, String parameter) throws UserError {
        String id = handler.getParameterAsString(parameter);
        if (!isComponentIDValid(id)) {
            throw new UserError(null, "rmx_webapp_builder.malformed_id", id);
        }
        return id;
    }

    /**
     * Returns a {@link String} parameter with each space separated token translated by the
     * parental WebApp creator.
     *
     * @param parameter
     *         parameter key.
     * @return the translated value or {@code null} if the parameter value is {@code null}.
     * @throws UndefinedParameterError
     *         if the parameter is not defined
     * @see #getParameterAsString(String)
     */
    default String getParameterAsTranslatedString(String parameter) throws UndefinedParameterError {
        return getTranslatedString(getParameterAsString(parameter));
    }

    /**
     * Translates each space separated token of the given value by using the translator of the
     * parental WebApp creator.
     *
     * @param value
     *         the data to be translated. May be {@code null}.
     * @return the translated string or {@code null} if the input value is {@code null}.
     */
    default String getTranslatedString(String value) {
        // Only the space character separates tokens. Runs of spaces collapse to one and leading or
        // trailing spaces are dropped, so "  hello   world " becomes the translations of "hello"
        // and "world" joined by one space. Tabs and line breaks stay inside tokens. A value with
        // at least one token needs a WebApp creator in the process chain, because its translator
        // is called for each token.
        if (value == null) {
            return null;
        }
        final Translator translator = getWebAppCreator();
        StringTokenizer tokenizer = new StringTokenizer(value, " ");
        StringBuilder builder = new StringBuilder();
        while (tokenizer.hasMoreTokens()) {
            builder.append(translator.translate(tokenizer.nextToken()));
            if (tokenizer.hasMoreTokens()) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    /**
     * Attaches an observer to the component. The observer gets all value changes of this component.
     */
    void registerObserver(ComponentSettingObserver observer);

    /**
     * Notifies all the observers to informed them about a change.
     */
    void notifyObservers(AbstractSettingValue value);
}
