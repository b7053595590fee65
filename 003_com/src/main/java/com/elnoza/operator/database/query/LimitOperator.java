/*
 * Writes a row limit into the query object's XML, reusing an existing limit element or adding one,
 * and stores the parsed max_number_of_rows value as its "value" attribute. The output metadata is
 * a copy of the input metadata, because limiting rows leaves the columns unchanged.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.XMLException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Limits the number of rows of the query result.
 *
 */
public class LimitOperator extends AbstractQueryBuildingOperator {


	private static final String PARAMETER_MAX_NUMBER_OF_ROWS = "max_number_of_rows";

	public LimitOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {

		Element currentElement;
		try {
			// reuse the existing limit tag or create a new one
			currentElement = XMLToolsAdvanced.getUniqueChildElement(queryObject.getRoot(), "limit");
			if (currentElement == null) {
				currentElement = XMLTools.addTag(queryObject.getRoot(), "limit");
			}
		} catch (XMLException e1) {
			throw new UserError(this, "database_extension.invalid_query_object");
		}

		// A missing value raises a user error naming the parameter.
		String limitValue = getParameterAsString(PARAMETER_MAX_NUMBER_OF_ROWS);
		// Check if the value is a number. Otherwise throw an user error
		if (limitValue == null) {
			throw new UserError(this, 204, PARAMETER_MAX_NUMBER_OF_ROWS);
		} else {
			try {
				int limitValueInt = Integer.parseInt(limitValue);
				// The value is stored as the parsed int, so "010" is written as "10"; text that
				// does not parse, such as "ten" or " 5", raises the not-a-number error.
				currentElement.setAttribute("value", "" + limitValueInt);
			} catch (NumberFormatException e) {
				throw new UserError(this, "database_extension.limit.limit_value_not_a_number");
			}
		}



		// Updates the query object's metadata through the inherited helper after the XML change.
		modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());

		return queryObject;
	}

	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, QueryMetaData resultingMetaData) {
		// Non-query metadata yields null; otherwise the passed resultingMetaData is replaced by a
		// clone of the input.
		if (!(metaData instanceof QueryMetaData)) {
			return null;
		}
		resultingMetaData = ((QueryMetaData) metaData).clone();
		resultingMetaData.addToHistory(queryObjectOutput);
		return resultingMetaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		ParameterType type = new ParameterTypeString(PARAMETER_MAX_NUMBER_OF_ROWS, "The number of rows in your result will be limeted to this value.", false);

		types.add(type);

		return types;

	}


}
