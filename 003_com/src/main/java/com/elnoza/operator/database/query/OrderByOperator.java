package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Orders the query result by a list of columns, each ascending or descending.
 *
 */
public class OrderByOperator extends AbstractQueryBuildingOperator {

	private final String PARAMETER_COLUMN_TO_ORDER_BY = "column_to_order_by";
	private final String PARAMETER_ORDER_DIRECTION = "direction";

	private final String[] orderPossibilities = new String[] { "ascending", "descending" };

	private final String PARAMETER_LIST_OF_COLUMNS = "list_of_columns";

	public OrderByOperator(final OperatorDescription description) {
		super(description);
	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {

		// delete order tag contents if it exists
		// parse the selected columns and add them to the query object (in the order, as they appear
		// in the list)
		Element orderElement = null;

		XMLToolsAdvanced.deleteTagContents(queryObject.getRoot(), "order");
		orderElement = XMLTools.addTag(queryObject.getRoot(), "order");

		// Each entry is a "column -- direction" tuple. An empty list leaves an empty order
		// element.
		String[] columnList = ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_LIST_OF_COLUMNS));
		for (String column : columnList) {
			String[] columnParts = ParameterTypeTupel.transformString2Tupel(column);
			Element child = XMLTools.addTag(orderElement, "column");
			child.setAttribute("name", columnParts[0]);

			// Directions are compared with the orderPossibilities strings. A value matching
			// neither leaves the column without a direction child.
			if (columnParts[1].equals("ascending")) {
				XMLTools.addTag(child, "ascending");
			}
			if (columnParts[1].equals("descending")) {
				XMLTools.addTag(child, "descending");
			}
		}
		modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());

		return queryObject;
	}

	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, QueryMetaData resultingMetaData) {
		// Sorting does not change the columns, so query meta data passes through as a clone.
		// Anything else gives null.
		if (metaData == null || !(metaData instanceof QueryMetaData)) {
			return null;
		} else {
			return ((QueryMetaData) metaData).clone();
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Create parameter type: suggestion of column names
		ParameterType columns = new ParameterTypeSuggestion(PARAMETER_COLUMN_TO_ORDER_BY,
				"columns that should be used to order the result",
				new DatabaseTableColumnSuggestionProvider(this, queryObjectInput), false);
		// Create parameter type: order direction
		ParameterType orderDirection = new ParameterTypeCategory(PARAMETER_ORDER_DIRECTION, "should the result be sorted ascending or descending ",
				orderPossibilities, 0, false);

		// Create tuple, which combines the two parameter types for columns and order direction
		ParameterType list = new ParameterTypeEnumeration(PARAMETER_LIST_OF_COLUMNS,
				"list of columns that should be used to order the result",
				new ParameterTypeTupel("selected column -- order direction", "", new ParameterType[] { columns, orderDirection }));
		// This keeps the list among the regular parameters rather than the expert ones.
		list.setExpert(false);

		// Add the parameter to the parameter list
		types.add(list);

		return types;

	}


}
