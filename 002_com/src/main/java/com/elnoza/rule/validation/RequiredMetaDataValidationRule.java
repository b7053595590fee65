package com.elnoza.rule.validation;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MDInteger;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.tools.Ontology;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Validation rule for required attributes in meta data.
 * 
 */
public class RequiredMetaDataValidationRule extends AbstractMetaDataValidationRule {

	/**
	 * attributes which are required in meta data
	 */
	private final Collection<AttributeMetaData> requiredAttributes;

	/**
	 * constructor to create rule
	 *
	 * @param inputPort
	 *            the Input Port to describe
	 * @param attributes
	 *            array of attributes to require
	 */
	public RequiredMetaDataValidationRule(InputPort inputPort, AttributeMetaData... attributes) {
		super(inputPort);
		// The list is backed by the given array. The loop below modifies the passed attribute
		// objects themselves.
		this.requiredAttributes = Arrays.asList(attributes);
		MDInteger missingValues = new MDInteger();
		// Every required attribute is expected to report at most zero missing values.
		missingValues.isAtMost(0);
		requiredAttributes.forEach(attributeMetaData -> attributeMetaData.setNumberOfMissingValues(missingValues));
	}

	/**
	 * inspects given input port for required attributes. Add errors to collection if required are
	 * missing. Validation is divided in several steps as follows:<br>
	 * <br>
	 * 1. Does attribute with matching name exist in meta data? <br>
	 * 2. Does attribute have required type?<br>
	 * 3. Does attribute have required number of missing values?<br>
	 *
	 * @return
	 */
	@Override
	protected Collection<MetaDataError> validate() {
		Collection<MetaDataError> errors = new LinkedList<>();

		// Each attribute yields at most one warning: the first failed check of name, then type,
		// then missing values.
		for (AttributeMetaData requiredAttribute : requiredAttributes) {
			// Attributes are matched by name only. Type and missing values are compared only after
			// a match is found.
			AttributeMetaData attributeFromActual = actualMetadata
					.getAttributeByName(requiredAttribute.getName());

			// does attribute exist?
			if (attributeFromActual == null) {
				errors.add(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, inPort,
						"rmx_webapp_builder.validation.metadata_attribute_missing",
						requiredAttribute.getName()));
				// check attribute type including its super types
			} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attributeFromActual.getValueType(),
					requiredAttribute.getValueType())) {
				// isA follows the value type hierarchy, so a subtype passes. For example, an
				// integer attribute meets a numerical requirement.
				errors.add(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING, inPort,
						"rmx_webapp_builder.validation.metadata_attribute_type_mismatch",
						requiredAttribute.getName(),
						requiredAttribute.getValueTypeName()));
				// check if number of missing values is equal
			} else if (attributeFromActual.getNumberOfMissingValues()
					.compareTo(requiredAttribute.getNumberOfMissingValues()) != 0) {
				errors.add(new SimpleMetaDataError(ProcessSetupError.Severity.WARNING,
						inPort,
						"rmx_webapp_builder.validation.metadata_attribute_value_missing",
						requiredAttribute.getName()));
			}
		}
		return errors;
	}
}
