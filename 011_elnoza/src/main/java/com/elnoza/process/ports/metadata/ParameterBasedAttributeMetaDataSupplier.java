/*
 * Turns an operator parameter that holds an attribute name into new attribute meta data of a fixed
 * value type. The parameter is read again on each get call, so the result follows parameter
 * changes.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.function.Supplier;

/**
 * Supplies the meta data of an attribute of the given value type whose name an operator's
 * parameter holds; null while the parameter is unset.
 */
public class ParameterBasedAttributeMetaDataSupplier implements Supplier<AttributeMetaData> {

	private final Operator operator;
	private final String parameterKey;
	private final int valueType;

	public ParameterBasedAttributeMetaDataSupplier(Operator operator, String parameterKey, int valueType) {
		this.operator = operator;
		this.parameterKey = parameterKey;
		this.valueType = valueType;
	}

	@Override
	public AttributeMetaData get() {
		try {
			String name = operator.getParameterAsString(parameterKey);
			// An empty name counts as unset, just like a missing parameter. Both give null, which
			// AddFixedAttributeSetMDRule treats as nothing to add.
			return name == null || name.isEmpty() ? null : new AttributeMetaData(name, valueType);
		} catch (UndefinedParameterError e) {
			return null;
		}
	}
}
