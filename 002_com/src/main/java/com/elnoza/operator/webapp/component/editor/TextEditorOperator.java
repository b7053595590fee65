/*
 * Configures a text input editor in which one type parameter decides both the rendered view and
 * the input type, and validation settings are added only when the component sits inside a form.
 * getParameterTypes declares the type and validate parameters, hides validation for textareas and
 * outside forms, and then marks every parameter, including the parent's, as non-expert.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.conditions.NonEqualStringCondition;
import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TextEditorOperator extends AbstractEditorComponentOperator {

    public TextEditorOperator(OperatorDescription description) {
        super(description);
    }

    /**
     * The chosen value is written to the "type" setting as is and also selects the view.
     */
    public static final String PARAMETER_TYPE = "type";
    public static final String PARAMETER_VALIDATE = "validate";

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        EditorComponentObject component = super.generateComponent();

        // "view" starts as "text", and the two setIf calls override it for search and textarea:
        // e.g. type "password" gives view "text" with type "password", while "search" gives view
        // "search" with type "search". Validation and its "key" trigger event are set only inside
        // a form.
        component.getComponentSettings().set("view", "text") // base
                .setIf(Objects.equals(getParameterAsString(PARAMETER_TYPE), "search"), "view", "search") // search type
                .setIf(Objects.equals(getParameterAsString(PARAMETER_TYPE), "textarea"), "view", "textarea") // textarea
                .set("type", getParameterAsString(PARAMETER_TYPE)) // set type
                .setIf(isInForm(), "validate", getParameterAsString(PARAMETER_VALIDATE)) // set
                                                                                         // validation
                                                                                         // method
                                                                                         // only if
                                                                                         // inside a
                                                                                         // form
                .setIf(isInForm(), "validateEvent", "key");

        return component;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = new ArrayList<>();

        // the types available to a text field
        ParameterTypeStringCategory parameterType = new ParameterTypeStringCategory(PARAMETER_TYPE,
                "the type of a text field. Type is vital for HTML5 input data validation. Note that choosing \"search\" will add the search icon inside the field.",
                new String[] { "text", "password", "email", "url", "search", "textarea" }, "text", false);

        types.add(parameterType);

        // Optional, with a null default; it depends on two conditions: the type must not be
        // "textarea", and the component must be inside a form.
        ParameterType validate = new ParameterTypeStringCategory(PARAMETER_VALIDATE, "Adds validation to the field",
                new String[] { "isNumber", "isNotEmpty", "isEmail" }, null, false);
        validate.setOptional(true);

        validate.registerDependencyCondition(
                new NonEqualStringCondition(getParameterHandler(), PARAMETER_TYPE, false, new String[] { "textarea" }));
        // show only if inside form
        validate.registerDependencyCondition(new ParameterCondition(getParameterHandler(), false) {

            // Evaluated each time the condition is checked, so it follows the component's current
            // placement.
            @Override
            public boolean isConditionFullfilled() {
                return isInForm();
            }
        });

        types.add(validate);
        types.addAll(super.getParameterTypes());

        // iterate over all the params and mark them as non-expert
        for (ParameterType typeI : types) {
            typeI.setExpert(false);
        }

        return types;

    }
}
