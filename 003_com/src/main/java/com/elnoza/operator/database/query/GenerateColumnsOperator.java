/*
 * Adds computed columns to the select part of a query and to its metadata. Each row of the columns
 * list pairs a name with an expression; doWork turns each row into a generated_column element and
 * records the name under the current table. modifyResultingMetaData adds one attribute per row, so
 * later operators see the new columns at design time. The query object arriving in doWork is a
 * clone made by the base class, which delivers whatever doWork returns.
 */
package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;

public class GenerateColumnsOperator extends AbstractQueryBuildingOperator {

	private static final String PARAMETER_GENERATED_COLUMNS = "columns";

	private static final String PARAMETER_COLUMN_NAME = "column_name";

	private static final String PARAMETER_COLUMN_CONTENT = "column_value";

	public GenerateColumnsOperator(final OperatorDescription description) {
		super(description);

	}

	@Override
	public MetaData modifyResultingMetaData(MetaData metaData, final QueryMetaData resultingQueryMetaData) {
		// Only QueryMetaData can be extended; any other or null input returns null, which the base
		// class's rule replaces by plain QueryObject metadata.
		if (metaData != null && metaData instanceof QueryMetaData) {
			QueryMetaData queryMetaData = (QueryMetaData) metaData;
			// The clone is extended so the metadata handed in stays unchanged.
			queryMetaData = queryMetaData.clone();
			try {
				List<String[]> generatedColumns = getParameterList(PARAMETER_GENERATED_COLUMNS);
				for (String[] newColumnInfo : generatedColumns) {
					// Each new column gets only its name and the general value type; the
					// expression text plays no part in the metadata.
					AttributeMetaData aMD = new AttributeMetaData(newColumnInfo[0], Ontology.ATTRIBUTE_VALUE);
					queryMetaData.addAttribute(aMD);
				}

			} catch (UndefinedParameterError e) {
				// User hasn't entered any new columns yet.
			}
			queryMetaData.addToHistory(queryObjectOutput);
			return queryMetaData;
		} else {
			return null;
		}

	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {
		List<String[]> generatedColumns = getParameterList(PARAMETER_GENERATED_COLUMNS);
		// An empty list stops the run before the query is touched.
		if (generatedColumns.isEmpty()) {
			throw new UserError(this, "database_extension.generated_columns.input_missing");
		}
		Element element = null;
		try {
			element = XMLToolsAdvanced.getUniqueChildElement(queryObject.getRoot(), "select");
		} catch (XMLException e) {
			//Element doesn't exist yet we create a new one 
			element = XMLTools.addTag(queryObject.getRoot(), "select");
		}
		//a select_all gives no column information to extend
		if (XMLToolsAdvanced.getChildElements(element, "select_all").size() > 0) {
			throw new UserError(this, "database_extension.create_columns.missing_meta_information");
		}

		for (String[] newColumnInfo : generatedColumns) {
			String newColumnName = newColumnInfo[0];
			String content = newColumnInfo[1];

			// Checks run per row while elements are added, so a bad third row fails after the
			// first two were written; the exception means doWork returns nothing and no query is
			// delivered.
			if (newColumnName != null && !newColumnName.isEmpty()) {
				if (content == null || content.isEmpty()) {
					throw new UserError(this, "database_extension.generated_columns.generate_expression_missing");
				} else {
					// For the row total with price*qty this writes a generated_column whose name
					// and as are both total and whose text is price*qty.
					Element generatedColumnsElement = XMLTools.addTag(element, "generated_column");
					String columnName = newColumnInfo[0];
					generatedColumnsElement.setAttribute("name", newColumnInfo[0]);
					generatedColumnsElement.setAttribute("as", newColumnInfo[0]);
					generatedColumnsElement.setTextContent(newColumnInfo[1]);
					// The current table may have no mapped set yet, so one is created and put
					// back; an existing set is changed in place. A repeated name is stored once in
					// the set but still gets a second element.
					LinkedHashSet<String> mappedColumns = queryObject.getMappedTablesWithColumns().get(queryObject.getCurrentTableName());
					if (mappedColumns == null) {
						mappedColumns = new LinkedHashSet<>();
					}
					mappedColumns.add(columnName);
					queryObject.getMappedTablesWithColumns().put(queryObject.getCurrentTableName(), mappedColumns);
				}
			} else {
				throw new UserError(this, "database_extension.generated_columns.name_missing");
			}
		}
		// Rebuilds the query metadata from a clone of the current one, so the added attributes
		// also appear in the delivered query.
		modfiyMetaData(queryObject, getProcess().getRepositoryAccessor());

		return queryObject;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType columnName = new ParameterTypeString(PARAMETER_COLUMN_NAME, "Name of the additional column", false);
		ParameterType columnContent = new ParameterTypeString(PARAMETER_COLUMN_CONTENT, "Content of the additional column", false);
		// Rows arrive from getParameterList as string pairs, index 0 the column_name and index 1
		// the column_value read in doWork.
		ParameterType type = new ParameterTypeList(PARAMETER_GENERATED_COLUMNS, "Additional columns that weren't in the original table but are created by calculations from them.", columnName,
				columnContent,
				false);
		types.add(type);

		return types;
	}

}
