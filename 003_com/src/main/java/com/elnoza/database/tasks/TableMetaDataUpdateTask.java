/*
 * Refreshes the column meta data of one table of a connection, where the table name comes from the
 * table_name key set through setValue, and describes itself by that table name.
 */
package com.elnoza.database.tasks;

import com.elnoza.database.MetaDataManager;
import com.elnoza.database.configuration.SQLConfigurable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class TableMetaDataUpdateTask extends AbstractMetaDataUpdateTask {

	private static final long serialVersionUID = -7621513779601013923L;
	public static final String PARAMTER_TABLE_NAME = "table_name";

	public TableMetaDataUpdateTask(String config) {
		super(config);
	}

	@Override
	public void update(boolean fullUpdate, Operator op) {
		// Does nothing without a configurable name, or when no table name was
		// stored through setValue.
		String tableName = values.get(PARAMTER_TABLE_NAME);
		if (configurableName == null) {
			return;
		}
		if (tableName == null || tableName.isEmpty()) {
			return;
		}

		try {
			// Uses the repository accessor of the operator's process rather than the inherited
			// field; a UserError is only printed, so the caller sees no failure.
			MetaDataManager.getInstance().updateTableColumns(getConfigurable(), tableName, op.getProcess().getRepositoryAccessor(), op);
		} catch (UserError e) {
			e.printStackTrace();
		}

	}

	@Override
	public String toString() {
		// With no name set, this gives "Table: not_available".
		String tableName = getValue(PARAMTER_TABLE_NAME);
		if (tableName == null) {
			tableName = "not_available";
		}
		return "Table: " + tableName;
	}
}
