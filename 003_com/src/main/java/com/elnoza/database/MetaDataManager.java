package com.elnoza.database;

import com.elnoza.database.tasks.AbstractMetaDataUpdateTask;
import com.elnoza.database.tasks.ConnectionMetaDataUpdateTask;
import com.elnoza.objects.database.QueryMetaData;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryAccessor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * 
 * Manages the meta-data of all connections that are added/removed and manipulated. By using this
 * class a central point of meta-data creation and updating techniques is guaranteed.
 * 
 *
 */
public class MetaDataManager {

	/**
	 * This Map maps the Configurable-Name to the LinkedHashMap of Table-names, which is also mapped
	 * to actual QueryMetaData objects. A LinkedHashMap is used to ensure a fixed Table view
	 */
	private HashMap<String, LinkedHashMap<String, QueryMetaData>> mappedMetaData = new HashMap<>();

	/**
	 * Created lazily by getInstance and shared by every caller after that.
	 */
	static MetaDataManager instance = null;

	/**
	 * Refers to mappedMetaData itself, so the get* readers and the two update methods share one
	 * lock.
	 */
	private Object readLock = mappedMetaData;

	/**
	 * @return the instance of MetaDataManager (or creates it if not done already)
	 */
	public static synchronized MetaDataManager getInstance() {
		// getInstance is synchronized, so concurrent first calls still create only one instance.
		if (instance == null) {
			instance = new MetaDataManager();
		}
		return instance;
	}

	/**
	 * This updates the existent names of all tables that representation is saved in the
	 * {@link QueryMetaData}.
	 * 
	 * @param configurableName
	 *            the name of the configuration with which the DatabaseConnection should be
	 *            established
	 * @throws UserError
	 *             when the DatabaseConnection can not be established
	 */
	public void updateTableNames(String configurableName, RepositoryAccessor accessor, Operator op) throws UserError {
		// A fresh map is filled and swapped in whole. Tables that no longer exist drop out of the
		// cache, while surviving tables keep their existing QueryMetaData objects and any
		// attributes already loaded.
		LinkedHashMap<String, QueryMetaData> resultingTables = new LinkedHashMap<>();
		try (Connection connection = ConnectionPoolManager.reserveConnection(configurableName, accessor)) {

			DatabaseMetaData metaData = connection.getMetaData();
			// All-null arguments ask for every table in every catalog and schema. Column 3 of the
			// result is TABLE_NAME.
			ResultSet result = metaData.getTables(null, null, null, null);

			// The lock is held across the whole loop, so reading the old map and replacing it
			// happen as one step for other updaters.
			synchronized (mappedMetaData) {
				LinkedHashMap<String, QueryMetaData> oldMetaData = mappedMetaData.get(configurableName);
				while (result.next()) {
					String tableName = result.getString(3);
					// Rows without a name are skipped, so the map never gets a null key.
					if (tableName == null) {
						continue;
					}

					QueryMetaData tableMetaData = null;
					if (oldMetaData != null) {
						tableMetaData = oldMetaData.get(tableName);
					}
					if (tableMetaData == null) {
						tableMetaData = new QueryMetaData(tableName, configurableName);
					}
					resultingTables.put(tableName, tableMetaData);
				}
				// Table order in the cache follows the order in which the driver returned the
				// rows.
				mappedMetaData.put(configurableName, resultingTables);
			}
			// Operators are rechecked only after the new table list is stored; a null op skips
			// this.
			if (op != null) {
				op.checkAll();
			}
		} catch (SQLException e) {
			// An SQLException before the put leaves the previous cache entry unchanged.
			throw new UserError(null, "database_extension.sql_meta_data.failed_update", e.getMessage());
		}
	}

	/**
	 * This updates all columns of a table-representation and saves it in the
	 * {@link QueryMetaData}.
	 * 
	 * @param configurableName
	 *            the name of the configuration with which the DatabaseConnection should be
	 *            established
	 * @param tableName
	 *            the name of the Table that should be updated
	 * @throws UserError
	 *             when the DatabaseConnection can not be established
	 */
	public void updateTableColumns(String configurableName, String tableName, RepositoryAccessor accessor, Operator op) throws UserError {
		QueryMetaData currentNewTableMetaData = new QueryMetaData(tableName, configurableName);
		// A null table name returns without querying or caching anything.
		if (tableName == null) {
			return;
		}

		try (Connection connection = ConnectionPoolManager.reserveConnection(configurableName, accessor)) {
			DatabaseMetaData meta = connection.getMetaData();
			// Column 4 is COLUMN_NAME and column 5 is the java.sql.Types code that is mapped to a
			// SolreVex type.
			ResultSet resultcol = meta.getColumns(null, null, tableName, null);
			while (resultcol.next()) {
				currentNewTableMetaData.addAttribute(resultcol.getString(4), DatabaseManager.getSqlTypeAsSolrevexType(resultcol.getInt(5)));
			}

		} catch (SQLException e) {
			// Failure throws before the cache is touched, so the old entry for the table stays.
			throw new UserError(null, "database_extension.sql_meta_data.failed_update", e, e.getMessage());
		}

		// The connection is already released here, so the lock is never held during database I/O.
		synchronized (mappedMetaData) {
			LinkedHashMap<String, QueryMetaData> currentConfigurableTables = mappedMetaData.get(configurableName);
			// Creates the configurable's map if it is absent, so columns can be cached before the
			// table list exists.
			if (currentConfigurableTables == null) {
				currentConfigurableTables = new LinkedHashMap<>();
				mappedMetaData.put(configurableName, currentConfigurableTables);
			}

			currentNewTableMetaData.setUpdated(true);// Meta-Data is marked as updated since
													// Attributes are already checked
			currentConfigurableTables.put(tableName, currentNewTableMetaData);
		}
		if (op != null) {
			op.checkAll();
		}

	}

	/**
	 * @param configurableName
	 *            the name of the configuration with which the DatabaseConnection should be
	 *            established
	 * @param tableName
	 *            the name of the Table the {@link QueryMetaData} object is required for.
	 * @return the {@link QueryMetaData} object with the requested name of the Table. Returns null
	 *         when the object does not exists.
	 */
	public QueryMetaData getTableAsMetaData(String configurableName, String tableName, Operator op, RepositoryAccessor accessor) {
		QueryMetaData targetedTableMetaData;
		synchronized (readLock) {
			LinkedHashMap<String, QueryMetaData> tables = null;
			tables = mappedMetaData.get(configurableName);
			if (tables == null) {
				tables = new LinkedHashMap<>();
				// An empty map is registered at once, so later calls see a non-null entry and
				// start no further tasks. Callers get null until the background task fills it.
				updateMetaData(configurableName, tables, new ConnectionMetaDataUpdateTask(configurableName), op);
				return null;
			}
			targetedTableMetaData = tables.get(tableName);
			if (targetedTableMetaData != null) {
				return targetedTableMetaData.clone();
			}
			return null;
		}
	}

	/**
	 * @return a List of all Table names that are in the Database.
	 */
	public Vector<String> getTableNames(String configurable, Operator op, RepositoryAccessor accessor) throws UserError {
		synchronized (readLock) {
			LinkedHashMap<String, QueryMetaData> tables;
			tables = mappedMetaData.get(configurable);
			Vector<String> result = new Vector<>();
			if (tables == null) {
				// Returns an empty list while the background load runs.
				updateMetaData(configurable, new LinkedHashMap<>(), new ConnectionMetaDataUpdateTask(configurable), op);
				return result;
			}

			for (String tableName : tables.keySet()) {
				result.add(tableName);
			}
			return result;
		}
	}

	/**
	 * @return a Vector of copies of the {@link QueryMetaData} objects of all Tables. If the meta
	 *         objects are not already stored in the MetaDataManager the corresponding task is
	 *         created.
	 * @see QueryMetaData
	 */
	public Vector<QueryMetaData> getTablesAsMetaDataMap(String configurableName, Operator op, RepositoryAccessor accessor) {
		synchronized (readLock) {
			LinkedHashMap<String, QueryMetaData> currentMetaDatas;
			currentMetaDatas = mappedMetaData.get(configurableName);
			if (currentMetaDatas == null) {
				currentMetaDatas = new LinkedHashMap<>();
				updateMetaData(configurableName, currentMetaDatas, new ConnectionMetaDataUpdateTask(configurableName), op);
				return new Vector<>();
			}

			Vector<QueryMetaData> currentMetaDatasVector = new Vector<>();
			for (QueryMetaData queryMetaData : currentMetaDatas.values()) {
				currentMetaDatasVector.addElement(queryMetaData.clone());
			}

			return currentMetaDatasVector;
		}
	}

	/**
	 * @param configurable
	 * @param tableName
	 * @return the {@link QueryMetaData} that includes the Table with the given name. If the given
	 *         configurable is not covered it returns a new empty {@link QueryMetaData} object. Null
	 *         can be returned if there is no Table with the name in the chosen configurable.
	 */
	public QueryMetaData getAttributes(String configurable, String tableName, Operator op, RepositoryAccessor accessor) throws UserError {
		synchronized (readLock) {
			LinkedHashMap<String, QueryMetaData> tableMetaData;

			tableMetaData = mappedMetaData.get(configurable);
			if (tableMetaData == null) {
				updateMetaData(configurable, new LinkedHashMap<>(), new ConnectionMetaDataUpdateTask(configurable), op);
				// While loading, an empty placeholder is returned instead of null. Null only means
				// the table is unknown.
				return new QueryMetaData(tableName, configurable);
			}

			QueryMetaData target = tableMetaData.get(tableName);
			// Attributes are loaded lazily on first request. This changes the cached entry itself,
			// before the clone is returned.
			if (target != null && !target.attributesUpdated()) {
				target.updateAttributes(op);
			}
			if (target == null)
				return null;
			return target.clone();
		}
	}

	/**
	 * Stores the given Map for the configurable and starts a new {@link ProgressThread} that lets
	 * the {@link MetaDataUpdater} force an update with the given task.
	 * 
	 * @param configurableName
	 *            the name of the configurable
	 * @param metaData
	 *            the Hash-Map that should be updated
	 * @param task
	 *            the {@link AbstractMetaDataUpdateTask} super-class object that defines the type
	 *            of task to create
	 */
	private void updateMetaData(String configurableName, LinkedHashMap<String, QueryMetaData> metaData, AbstractMetaDataUpdateTask task, Operator op) {
		// A null name does nothing: no entry is stored and no thread is started.
		if (configurableName != null) {
			// The map is stored before the thread starts, so the entry is non-null as soon as this
			// returns.
			mappedMetaData.put(configurableName, metaData);
			ProgressThread progressThread = new ProgressThread("meta_data_update_task", false, configurableName) {
				@Override
				public void run() {
					if (task != null) {
						// Null meta data is passed, so the updater marks no QueryMetaData as
						// updated.
						MetaDataUpdater.getInstance().forceUpdateNow(task, null, op);
					}
				}

			};
			progressThread.start();
		}

	}
}
