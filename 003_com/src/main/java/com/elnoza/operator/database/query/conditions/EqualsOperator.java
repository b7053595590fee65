/*
 * Builds an equality join condition between a column of a left query's table and a column of a
 * right query's table. doWork reads the two column names and the condition type and rejects any
 * that is null. It takes the current table names from the two input query objects. It then emits a
 * join_condition element holding the left table with its column, a numeric_equal marker, and the
 * right table with its column. The condition type offers only "=" and is not written into the XML.
 */
package com.elnoza.operator.database.query.conditions;

import com.elnoza.objects.database.ConditionObject;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.List;

import org.w3c.dom.Element;

public class EqualsOperator extends AbstractConditionOperator {
	/**
	 * Sole choice offered for the condition type parameter.
	 */
	private static String[] collectionAll = { "=" };
	private static final String PARAMETER_COLUMN_NAME_LEFT = "column_name_left";
	private static final String PARAMETER_COLUMN_NAME_RIGHT = "column_name_right";
	private static final String PARAMETER_CONDITION_TYPE = "condition_type";

	public OutputPort conditionOutput = getOutputPorts().createPort("condition");
	public InputPort queryInputLeft = getInputPorts().createPort("left query");
	public InputPort queryInputRight = getInputPorts().createPort("right query");

	public EqualsOperator(OperatorDescription description) {
		super(description);
		// Declares that the condition port produces a ConditionObject for downstream meta data
		// propagation.
		getTransformer().addGenerationRule(conditionOutput, ConditionObject.class);
	}

	@Override
	public void doWorkAbstractConditionOperator() throws OperatorException {
		String columnNameLeft = getParameterAsString(PARAMETER_COLUMN_NAME_LEFT);
		String conditionType = getParameterAsString(PARAMETER_CONDITION_TYPE);
		String columnNameRight = getParameterAsString(PARAMETER_COLUMN_NAME_RIGHT);

		// Each null parameter fails with user error 205 naming that parameter, checked in the
		// order left column, type, right column.
		if (columnNameLeft == null) {
			throw new UserError(this, 205, new Object[] { PARAMETER_COLUMN_NAME_LEFT });
		}
		if (conditionType == null) {
			throw new UserError(this, 205, new Object[] { PARAMETER_CONDITION_TYPE });
		}
		if (columnNameRight == null) {
			throw new UserError(this, 205, new Object[] { PARAMETER_COLUMN_NAME_RIGHT });
		}

		QueryObject leftQueryObject = queryInputLeft.getData(QueryObject.class);
		QueryObject rightQueryObject = queryInputRight.getData(QueryObject.class);

		ConditionObject conditionObject = new ConditionObject("condition");
		// Children appear in the order left table, numeric_equal, right table; joining
		// orders.cust_id to customers.id gives table orders with column cust_id, then
		// numeric_equal, then table customers with column id.
		Element conditionElement = XMLTools.addTag(conditionObject.getRoot(), "join_condition");
		Element actualElement = XMLTools.addTag(conditionElement, "table");
		actualElement.setAttribute("name", leftQueryObject.getCurrentTableName());

		// Empty marker element that sits between the two table elements and names the comparison.
		XMLTools.addTag(conditionElement, "numeric_equal");

		// The column is nested inside the left table element, which was appended before the
		// marker, so it stays on the left side.
		actualElement = XMLTools.addTag(actualElement, "column");
		actualElement.setAttribute("name", columnNameLeft);

		actualElement = XMLTools.addTag(conditionElement, "table");
		actualElement.setAttribute("name", rightQueryObject.getCurrentTableName());

		actualElement = XMLTools.addTag(actualElement, "column");
		actualElement.setAttribute("name", columnNameRight);

		conditionOutput.deliver(conditionObject);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Left column suggestions use the nesting connection provider, while the right column
		// suggestions below use this operator directly, each paired with its own input port.
		ParameterType type = new ParameterTypeSuggestion(PARAMETER_COLUMN_NAME_LEFT, "Column that should be used for the filter", new DatabaseTableColumnSuggestionProvider(
				(Operator) ConnectionProvider.getNestingConnectionProvider(this), queryInputLeft), false);
		types.add(type);

		type = new ParameterTypeStringCategory(PARAMETER_CONDITION_TYPE, "Type of the condition", EqualsOperator.collectionAll, "contains", false);
		types.add(type);

		type = new ParameterTypeSuggestion(PARAMETER_COLUMN_NAME_RIGHT, "Condition that this column should fulfill ", new DatabaseTableColumnSuggestionProvider(
				this, queryInputRight), false);
		types.add(type);
		return types;
	}
}
