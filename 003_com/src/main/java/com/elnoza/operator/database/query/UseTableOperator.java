/*
 * Starts a query from one database table named by the table parameter and needs no input query.
 * doWork builds a fresh query object for the enclosing nest's configurable name. It adds a select
 * part listing the table's known columns, or a select_all marker, and a from part naming the
 * table. modifyResultingMetaData looks up the table's meta data through MetaDataManager; it is
 * used both for design-time checks and for the meta data attached to the run-time result, and it
 * reports setup errors for an empty table name or a table without columns.
 */
package com.elnoza.operator.database.query;

import com.elnoza.database.MetaDataManager;
import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.DefineDatabaseQueryOperator;
import com.elnoza.parameter.DatabaseTableSuggestionProvider;
import com.solrevex.io.process.XMLTools;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeSuggestion;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public class UseTableOperator extends AbstractQueryBuildingOperator {

	public static final String PARAMETER_TABLE = "table";

	public UseTableOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {
		DefineDatabaseQueryOperator nest = getNest();
		String configurableName = nest.getConfigurableName();
		// Any incoming query object is discarded; the result always starts from a new query object
		// bound to the nest's configurable name.
		queryObject = new QueryObject(configurableName);

		Element root = queryObject.getRoot();

		Element element = XMLTools.addTag(root, "select");

		String tableName = getParameterAsString(PARAMETER_TABLE);
		queryObject.addTable(tableName);
		QueryMetaData metaData = MetaDataManager.getInstance().getAttributes(configurableName, tableName, this, getProcess().getRepositoryAccessor());
		// When no meta data is available or it lists no columns, the select falls back to the
		// select_all marker instead of an explicit column list.
		if (metaData == null || metaData.getAttributes().isEmpty()) {
			XMLTools.addTag(element, "select_all");
		} else {
			Collection<AttributeMetaData> attributes = metaData.getAttributes();
			if (!attributes.isEmpty()) {
				element = XMLTools.addTag(element, "table");
				element.setAttribute("name", tableName);
				// Each column is selected under its own name as alias and registered on the query
				// object under the table name, so later operators can refer to it.
				for (AttributeMetaData aMD : attributes) {
					Element columnElement = XMLTools.addTag(element, "column");
					columnElement.setAttribute("name", aMD.getName());
					columnElement.setAttribute("as", aMD.getName());
					queryObject.addColumn(tableName, aMD.getName());
				}
			}
		}

		// add from
		element = XMLTools.addTag(root, "from");
		element = XMLTools.addTag(element, "table");
		// A missing or empty table name is rejected with a user error before the from table is
		// given its name and alias.
		if (tableName == null) {
			throw new UserError(this, "database_extension.select_table.no_table_selected");
		}
		if (tableName.equals(""))
			throw new UserError(this, "database_extension.select_table.no_table_selected");
		element.setAttribute("name", getParameterAsString(PARAMETER_TABLE));
		element.setAttribute("as", getParameterAsString(PARAMETER_TABLE));

		// The attached meta data comes from the same lookup used at design time; both arguments
		// are passed as null because that method ignores them.
		queryObject.setQueryMetaData(modifyResultingMetaData(null, null));

		return queryObject;
	}

	@Override
	public MetaData modifyResultingMetaData(MetaData inputMetaData, QueryMetaData resultingMetaData) {

		String tableName = null;
		String configurableName;
		try {
			// Without an enclosing nest there is no configurable name to look up, so no meta data
			// is produced.
			if (getNest() == null) {
				return null;
			}

			tableName = getParameterAsString(PARAMETER_TABLE);
			configurableName = getNest().getConfigurableName();
			if (tableName.equals("")) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "database_extension.generated_columns.undefined_parameter",
						new Object[] { PARAMETER_TABLE }));
				return null;
			}

		} catch (OperatorException e) {
			// If reading the configurable name failed after the table name was read, a bare meta
			// data object for that table is returned instead of an error.
			if (tableName != null && !tableName.equals("")) {
				return new QueryMetaData(tableName, null);
			}

			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "database_extension.generated_columns.undefined_parameter",
					new Object[] { PARAMETER_TABLE }));
			return null;
		}
		QueryMetaData metaData = null;
		try {
			if (configurableName != null)
				metaData = MetaDataManager.getInstance().getAttributes(configurableName, tableName, this, getProcess().getRepositoryAccessor());
		} catch (UserError ue) {
			metaData = null;
		}

		if (metaData == null) {
			metaData = new QueryMetaData(tableName, configurableName);
		}

		metaData.addToHistory(queryObjectOutput);
		// Meta data without columns is still returned so the table name propagates, but an error
		// naming the table is reported.
		if (metaData.getAttributes().size() > 0)
			return metaData;
		else {
			addError(new SimpleProcessSetupError(ProcessSetupError.Severity.ERROR, getPortOwner(), "database_extension.empty_table_meta_data", new Object[] { metaData
					.getTableName() }));
			return metaData;
		}
	}

	@Override
	protected boolean needsInput() {
		// The query is built from the table parameter alone, so no input query is required.
		return false;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Mandatory parameter whose suggestions come from a table list provider bound to this
		// operator.
		ParameterType type = new ParameterTypeSuggestion(PARAMETER_TABLE, "Table name that is supposed to be used by this parameter.",
				new DatabaseTableSuggestionProvider(this), false);
		type.setOptional(false);
		types.add(type);

		return types;
	}

}
