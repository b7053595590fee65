/*
 * Refreshes the list of table names for one connection and, only on a full update, then refreshes
 * the columns of each table returned by the MetaDataManager singleton.
 */
package com.elnoza.database.tasks;

import com.elnoza.database.MetaDataManager;
import com.elnoza.objects.database.QueryMetaData;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class ConnectionMetaDataUpdateTask extends AbstractMetaDataUpdateTask {
	private static final long serialVersionUID = 6644770464413647905L;

	public ConnectionMetaDataUpdateTask(String configurable) {
		super(configurable);
	}

	@Override
	public void update(boolean fullUpdate, Operator op) throws UserError {
		MetaDataManager metaManager = MetaDataManager.getInstance();
		String configurable = getConfigurable();
		// Passes the inherited accessor field, which this class never assigns, so it is whatever
		// value the base class holds.
		metaManager.updateTableNames(configurable, accessor, op);
		if (fullUpdate) {
			for (QueryMetaData currentTableMetaData : metaManager.getTablesAsMetaDataMap(configurable, op, accessor)) {
				metaManager.updateTableColumns(configurable, currentTableMetaData.getTableName(), accessor, op);
			}
		}
	}
}
