/*
 * Precondition for an input port that resolves the attribute name from the operator's parameter
 * each time it is checked, so changing the parameter changes what is expected. The name is looked
 * up in example set meta data, and an error is added to the port when the attribute is missing or
 * has an incompatible value type. Other meta data is ignored.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;

/**
 * Expects the example set at the port to hold the attribute named by an operator's parameter, of
 * the given value type (or a subtype). Nothing is checked while the parameter is unset.
 */
public class AttributeParameterPrecondition implements Precondition {

	private final InputPort inputPort;
	private final Operator operator;
	private final String parameterKey;
	private final int valueType;

	public AttributeParameterPrecondition(InputPort inputPort, Operator operator, String parameterKey, int valueType) {
		this.inputPort = inputPort;
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.valueType = valueType;
	}

	@Override
	public void check(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return;
		}
		String attributeName;
		try {
			attributeName = operator.getParameterAsString(parameterKey);
		} catch (UndefinedParameterError e) {
			return;
		}
		// An empty name is treated like an unset parameter.
		if (attributeName == null || attributeName.isEmpty()) {
			return;
		}
		AttributeMetaData attribute = ((ExampleSetMetaData) metaData).getAttributeByName(attributeName);
		if (attribute == null) {
			inputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPort, "missing_attribute", attributeName));
		} else if (!Ontology.ATTRIBUTE_VALUE_TYPE.isA(attribute.getValueType(), valueType)) {
			inputPort.addError(new SimpleMetaDataError(ProcessSetupError.Severity.ERROR, inputPort, "attribute_has_wrong_type", attributeName,
					Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(valueType)));
		}
	}

	@Override
	public MetaData getExpectedMetaData() {
		// The expectation is any example set; the attribute itself is tested only in check.
		return new ExampleSetMetaData();
	}
}
