/*
 * Decides whether a dependent parameter applies by checking the value type of a column named in
 * another parameter against a set of wanted types. It reads query meta data from the input port,
 * looks up that column and returns true on a type match, with invert flipping the outcome. Missing
 * meta data, meta data that is not query meta data, an undefined parameter or an unknown column
 * all yield false, whatever invert is.
 */
package com.elnoza.parameter.conditions;

import com.elnoza.objects.database.QueryMetaData;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.Ontology;

public class DatabaseFilterCondition extends ParameterCondition {

	InputPort inputPort;

	/**
	 * Accepted value types. If this is empty, nothing matches, so any known column yields invert.
	 */
	int[] desiredAttributeType;

	String parameterDatabaseTableKey;

	boolean invert = false;

	public DatabaseFilterCondition(ParameterHandler operator, InputPort inputPort, String parameterDatabaseTableKey, boolean becomeMandatory,
			boolean invertSelection, int... attributeType) {
		super(operator, becomeMandatory);
		this.desiredAttributeType = attributeType;
		this.parameterDatabaseTableKey = parameterDatabaseTableKey;
		this.invert = invertSelection;
		this.inputPort = inputPort;
	}

	@Override
	public boolean isConditionFullfilled() {
		if (inputPort == null || inputPort.getMetaData() == null)
			return false;
		if (parameterDatabaseTableKey == null)
			return false;

		MetaData metaData = inputPort.getMetaData();
		if (!(metaData instanceof QueryMetaData))
			return false;

		QueryMetaData databaseMetaData = (QueryMetaData) metaData;
		String attributeName = null;
		try {
			attributeName = parameterHandler.getParameterAsString(parameterDatabaseTableKey);
		} catch (UndefinedParameterError e) {
			return false;
		}
		if (attributeName == null)
			return false;
		AttributeMetaData attributeMetaData = databaseMetaData.getAttribute(attributeName);
		if (attributeMetaData == null)
			return false;
		int valueType = attributeMetaData.getValueType();
		// A negative type is treated as a non-match and returns invert.
		if (valueType < 0) {
			return invert;
		} else {
			for (int desiredType : desiredAttributeType) {
				// The match uses isA rather than equality, so the type hierarchy decides. The
				// first match ends the loop.
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, desiredType)) {
					return !invert;
				}
			}
		}
		return invert;
	}

}
