/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.error;

import com.solrevex.example.Attribute;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

/** An attribute is not of one of the value types an operator needs. */
public class AttributeWrongTypeError extends UserError {

	private static final long serialVersionUID = 1L;

	public AttributeWrongTypeError(Operator operator, Attribute attribute, int... expectedTypes) {
		super(operator, 120, attribute.getName(), Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(attribute.getValueType()), names(expectedTypes));
	}

	private static String names(int[] types) {
		List<String> names = new ArrayList<>();
		for (int type : types) {
			names.add(Ontology.ATTRIBUTE_VALUE_TYPE.mapIndex(type));
		}
		return String.join(", ", names);
	}
}
