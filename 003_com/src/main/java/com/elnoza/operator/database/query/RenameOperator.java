package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.elnoza.operator.database.transactional.ConnectionProvider;
import com.elnoza.parameter.DatabaseTableColumnSuggestionProvider;
import com.elnoza.tools.XMLToolsAdvanced;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeSuggestion;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.XMLException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Renames columns of an incoming query. Renamings come from the rename_additional_columns list
 * plus one optional old_name/new_name pair, and the pair is appended after the list entries.
 */
public class RenameOperator extends AbstractQueryBuildingOperator {

	private static final String PARAMETER_LIST = "rename_additional_columns";

	private static final String PARAMETER_OLD_COLUMN_NAME = "old_name";

	private static final String PARAMETER_NEW_COLUMN_NAME = "new_name";

	public RenameOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public QueryObject doWork(QueryObject queryObject) throws OperatorException {
		// Each enumeration entry is a tuple: the old name first, the new name second.
		String[] columnArray = ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_LIST));
		List<String[]> columnList = new LinkedList<String[]>();
		for (String column : columnArray) {
			columnList.add(ParameterTypeTupel.transformString2Tupel(column));
		}

		// The single pair must be filled on both sides or on neither. A half-filled pair fails
		// with error 205 naming its empty side.
		String oldColumnNameSingle = this.getParameterAsString(PARAMETER_OLD_COLUMN_NAME);
		String newColumnNameSingle = this.getParameterAsString(PARAMETER_NEW_COLUMN_NAME);

		// check if there are plausible values given
		if (oldColumnNameSingle == null || oldColumnNameSingle.isEmpty()) {
			if (newColumnNameSingle != null && !newColumnNameSingle.isEmpty()) {
				throw new UserError(this, 205, PARAMETER_OLD_COLUMN_NAME);
			}
		} else if (newColumnNameSingle == null || newColumnNameSingle.isEmpty()) {
			throw new UserError(this, 205, PARAMETER_NEW_COLUMN_NAME);
		}
		// combine the two parameters that describe an association between a singular old name and
		// singular new name; if both are given
		if (oldColumnNameSingle != null && !oldColumnNameSingle.isEmpty() && newColumnNameSingle != null && !newColumnNameSingle.isEmpty()) {
			// This pair is added last. If the list also renames the same old name, the map filled
			// below keeps this pair's new name.
			String[] singleEntry = { oldColumnNameSingle, newColumnNameSingle };
			columnList.add(singleEntry);
		}

		// initialize
		if (columnList.isEmpty()) {
			// An empty list with no single pair leaves nothing to rename, which is rejected.
			throw new UserError(this, "database_extension.rename.no_column_selected");
		}
		LinkedHashMap<String, LinkedHashSet<String>> mappedColumns = queryObject.getMappedTablesWithColumns();
		LinkedHashMap<String, LinkedHashSet<String>> mappedResultingRenamedColumns = new LinkedHashMap<>();

		LinkedHashMap<String, String> tempRenaming = new LinkedHashMap<>();
		boolean arbitrarySelection = false;

		// look for an <select_all>-tag
		try {
			// With a select_all in the select of the root, the renamings are not checked against
			// known columns.
			Element select = XMLToolsAdvanced.getUniqueChildElement(queryObject.getRoot(), "select");
			Element selectAll = select == null ? null : XMLToolsAdvanced.getUniqueChildElement(select, "select_all");
			if (selectAll != null) {
				arbitrarySelection = true;
			}
		} catch (XMLException e1) {
			// this is problematic
			throw new UserError(this, "database_extension.invalid_query_object");
		}

		LinkedHashMap<String, LinkedHashMap<String, String>> renamedColumns = new LinkedHashMap<>();

		// if there is a select_all-tag, only the renaming itself is recorded
		if (arbitrarySelection) {
			// set temporal columns to rename
			for (String[] newColumnInfo : columnList) {
				// Entries are only validated and collected here. They are recorded for the current
				// table as given, without checking that the old names exist.
				String oldColumnName = newColumnInfo[0];
				String newColumnName = newColumnInfo[1];
				if (oldColumnName == null || oldColumnName.isEmpty()) {
					throw new UserError(this, 205, PARAMETER_OLD_COLUMN_NAME);
				} else if (newColumnName == null || newColumnName.isEmpty()) {
					throw new UserError(this, 205, PARAMETER_NEW_COLUMN_NAME);
				}
				// A repeated old name keeps the last new name given.
				tempRenaming.put(oldColumnName, newColumnName);
			}

			// add information to mapping
			renamedColumns.put(queryObject.getCurrentTableName(), tempRenaming);

		} else {

			// set temporal columns to rename
			for (String[] newColumnInfo : columnList) {
				String oldColumnName = newColumnInfo[0];
				String newColumnName = newColumnInfo[1];
				if (oldColumnName == null || oldColumnName.isEmpty()) {
					throw new UserError(this, 205, PARAMETER_OLD_COLUMN_NAME);
				} else if (newColumnName == null || newColumnName.isEmpty()) {
					throw new UserError(this, 205, PARAMETER_NEW_COLUMN_NAME);
				}
				tempRenaming.put(oldColumnName, newColumnName);
			}

			// This branch works on the known columns of the query, so a query without mapped
			// tables cannot be renamed.
			if (mappedColumns.keySet().isEmpty()) {
				throw new UserError(this, "database_extension.rename.column_not_found");
			}

			// collects the resulting column names of all tables
			LinkedHashMap<String, String> currentTableColumns = new LinkedHashMap<>();

			// for all tables within this query
			for (String currentTable : mappedColumns.keySet()) {
				// currentTableColumns is shared across all tables, so a resulting name may occur
				// only once in the whole query. Each pass overwrites the single entry under the
				// current table name with the names gathered so far.
				LinkedHashSet<String> currentColumns = mappedColumns.get(currentTable);

				// check for all columns in the current table
				for (String currentColumn : currentColumns) {
					String resultingColumnName = currentColumn;

					// if the name will change the new column name will be the renamed name
					if (tempRenaming.containsKey(currentColumn)) {
						// Old names that match no known column have no effect in this branch.
						resultingColumnName = tempRenaming.get(currentColumn);
					}

					// Example: with columns a and b, renaming a to b first stores b for a, then b
					// keeps its name and is rejected as already in use. The XML is updated column
					// by column, so an error here leaves earlier columns already renamed in the
					// XML.
					if (currentTableColumns.containsValue(resultingColumnName)) {
						throw new UserError(this, "database_extension.rename.name_already_in_use", resultingColumnName);
					}
					// else we can rename it/create the new name

					// now update the entry in the Xml
					XMLToolsAdvanced.updateAttributeInTagWithAttributeCondition(queryObject.getRoot(), "select", "as", currentColumn, resultingColumnName);
					// create entry in the local "rainbow" table
					currentTableColumns.put(resultingColumnName, resultingColumnName);
				}

				// add the mapping for all renamed columns
				mappedResultingRenamedColumns.put(queryObject.getCurrentTableName(), new LinkedHashSet<>(currentTableColumns.values()));

				// add the mapping of all df columns of the current table
				renamedColumns.put(queryObject.getCurrentTableName(), currentTableColumns);
			}

			// set new mapping, after all renaming was done
			queryObject.setMappedTablesWithColumns(mappedResultingRenamedColumns);
		}

		// create new nested query with the selected conditions
		queryObject.createNest(renamedColumns);

		// update the meta data with the current QueryObject
		try {
			// Metadata errors are ignored so the renamed query is still returned.
			this.modfiyMetaData(queryObject, this.getProcess().getRepositoryAccessor());
		} catch (UserError e) {
			// ignore all errors here
		}

		return queryObject;
	}

	/**
	 * Applies only the list renamings to a clone of the incoming metadata; the single
	 * old_name/new_name pair is not applied here. Missing or non-query metadata gives null.
	 */
	@Override
	public MetaData modifyResultingMetaData(MetaData mData, QueryMetaData resultingMetaData) {
		if (mData == null) {
			return null;
		}
		// wrong input types
		if (!(mData instanceof QueryMetaData)) {
			return null;
		}
		QueryMetaData metaData = (QueryMetaData) mData;
		metaData = metaData.clone();
		String[] columnList = null;
		try {
			columnList = ParameterTypeEnumeration.transformString2Enumeration(getParameter(PARAMETER_LIST));
		} catch (UndefinedParameterError e) {
			// When the list is undefined or empty, or holds an incomplete tuple, the clone is
			// delivered straight to the output port and null is returned. Renamings applied before
			// an incomplete tuple stay in the delivered clone.
			queryObjectOutput.deliverMD(metaData);
			return null;
		}
		if (columnList.length == 0) {
			queryObjectOutput.deliverMD(metaData);
			return null;
		}
		for (String currentColumnInfo : columnList) {
			// get names
			String[] newColumnInfo = ParameterTypeTupel.transformString2Tupel(currentColumnInfo);
			String oldColumnName = newColumnInfo[0];
			String newColumnName = newColumnInfo[1];
			if (oldColumnName == null || oldColumnName.isEmpty()) {
				queryObjectOutput.deliverMD(metaData);
				return null;
			} else if (newColumnName == null || newColumnName.isEmpty()) {
				queryObjectOutput.deliverMD(metaData);
				return null;
			}
			// change name of attribute
			AttributeMetaData amd = metaData.getAttribute(oldColumnName);
			// An unknown old name only warns, and the new name is added so it still appears
			// downstream.
			if (amd == null) {
				addError(new SimpleProcessSetupError(ProcessSetupError.Severity.WARNING, getPortOwner(), "database_extension.selected_column.not_found"));
				// fallback so the renamed column is still present
				metaData.addAttribute(newColumnName, Ontology.ATTRIBUTE_VALUE);
			} else {
				amd.setName(newColumnName);
			}
		}
		// now "refresh" the metaData to correct the map
		Collection<AttributeMetaData> amds = metaData.getAttributes();
		// Removing and re-adding every attribute rebuilds the lookup by name after the setName
		// calls above.
		metaData.removeAllAttributes();
		metaData.addAttributes(amds);
		// return the well changed MetaData
		return metaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// The same two parameter types serve as the standalone pair and as the tuple fields of the
		// list, so both use one column suggestion provider.
		ParameterType oldColumnName = new ParameterTypeSuggestion(PARAMETER_OLD_COLUMN_NAME, "Name of the column to rename", new DatabaseTableColumnSuggestionProvider(
				(Operator) ConnectionProvider.getNestingConnectionProvider(this), queryObjectInput), false);
		ParameterType newColumnName = new ParameterTypeString(PARAMETER_NEW_COLUMN_NAME, "New Name of the column", false);
		oldColumnName.setOptional(true);
		newColumnName.setOptional(true);
		types.add(oldColumnName);
		types.add(newColumnName);

		ParameterType type = new ParameterTypeEnumeration(PARAMETER_LIST, "List of old names of columns and new names that should replace them", new ParameterTypeTupel(
				"selected column -- new name for selected column", "", new ParameterType[] { oldColumnName, newColumnName }));
		type.setExpert(false);
		type.setOptional(true);
		types.add(type);
		return types;
	}
}
