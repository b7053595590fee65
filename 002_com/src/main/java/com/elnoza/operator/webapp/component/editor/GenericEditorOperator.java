/*
 * Picks a form field's editor view from the metadata of the object attribute it is bound to. The
 * constructor registers a validation rule that reports an error when the operator has no enclosing
 * form. generateComponent looks up the attribute named by the attribute parameter in the form's
 * metadata provider and replaces the base "text" view with counter, datepicker or checkbox to suit
 * the attribute's value type.
 */
package com.elnoza.operator.webapp.component.editor;

import com.elnoza.objects.webapp.EditorComponentObject;
import com.elnoza.parameter.ParameterTypeWebAppObjectAttribute;
import com.elnoza.rule.validation.errors.SimpleValidationError;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.tools.Ontology;

import java.util.List;
import java.util.Optional;

public class GenericEditorOperator extends AbstractEditorComponentOperator {

    public GenericEditorOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(() -> {
            if (!isInForm()) {
                // Flagged at ERROR severity during validation, even though generateComponent on
                // its own would simply keep the text view outside a form.
                addError(new SimpleValidationError(getPortOwner(), "Operator not allowed without a containing form",
                        ProcessSetupError.Severity.ERROR));
            }
        });
    }

    @Override
    public EditorComponentObject generateComponent() throws OperatorException {
        EditorComponentObject component = super.generateComponent();


        // Outside a form, or when the form has no metadata provider, the view stays the base
        // class's "text".
        if (isInForm() && getFormMetadataProvider() != null) {
            String editorType;

            String attributeKey = getParameterAsString(PARAMETER_META_DATA_ATTRIBUTE);

            // resolve possible keys for the metadata attribute parameter
            List<AttributeMetaData> attributes = ParameterTypeWebAppObjectAttribute
                    .getAttributesMetaData(getFormMetadataProvider());

            Optional<AttributeMetaData> attribute = attributes.stream()
                    .filter(att -> att.getName().equals(attributeKey)).findAny();

            // if no attributes are known, fall back to a text editor
            if (attributes.isEmpty()) {
                editorType = "text";
            } else if (!attribute.isPresent()) {
                // if it's not found, then throw the expected user error
                throw new AttributeNotFoundError(this, PARAMETER_META_DATA_ATTRIBUTE, attributeKey);
            } else {
                // determine the editor according to the type of the meta data
                int valueType = attribute.get().getValueType();

                // if it's an numeric type
                if (attribute.get().isNumerical()) {
                    // The branch order settles overlaps: the numerical test comes first, and
                    // binominal is tested only after both date checks, so a binominal attribute
                    // becomes "checkbox" only if it is neither numerical nor a date type.
                    editorType = "counter";
                }
                // if it's a date
                else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE)) {
                    editorType = "datepicker";
                }
                // if it's a datetime
                else if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME)) {
                    // A date-time attribute reuses the datepicker view and adds the clock, as
                    // DatePickerOperator does with include_time on.
                    component.getComponentSettings().set("timepicker", true);
                    editorType = "datepicker";
                }
                // if it's binominal
                else if (attribute.get().isBinominal()) {
                    editorType = "checkbox";
                } else {
                    editorType = "text";
                }
            }
            // Every branch that reaches this line gives a non-empty editorType, so the base view
            // is always replaced here.
            component.getComponentSettings().setIfNotEmpty("view", editorType);
        }

        return component;
    }

    @Override
    public boolean isSupportingDisabling() {
        return false;
    }


    @Override
    public boolean isSupportingTooltip() {
        return true;
    }
}
