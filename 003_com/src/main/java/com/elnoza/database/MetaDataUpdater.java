package com.elnoza.database;

import com.elnoza.database.tasks.AbstractMetaDataUpdateTask;
import com.elnoza.objects.database.QueryMetaData;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

import java.util.LinkedList;
import java.util.List;

/**
 * The MetaDataUpdater runs meta-data update tasks of database connections in background
 * {@link ProgressThread}s.
 * 
 *
 */
public class MetaDataUpdater {

	private List<AbstractMetaDataUpdateTask> registeredSqlConfigurables = new LinkedList<>();

	protected static MetaDataUpdater instance = null;

	/**
	 * @return the instance of metaDataUpdater (or creates it if not done already)
	 */
	public static synchronized MetaDataUpdater getInstance() {
		if (instance == null) {
			instance = new MetaDataUpdater();
		}
		return instance;
	}

	/**
	 * Forces an update to be executed immediately in a {@link ProgressThread}. If meta data is
	 * given, it is marked as updated after the task has finished.
	 * 
	 * @param task
	 */
	public void forceUpdateNow(AbstractMetaDataUpdateTask task, QueryMetaData metaData, Operator op) {
		// Each call starts its own thread. Concurrent calls for the same task are not merged.
		ProgressThread forceProcess = new ProgressThread("meta_data_update_task", false, task.toString()) {
			@Override
			public void run() {
				try {
					// A UserError is swallowed, and metaData then stays unmarked. Other exceptions
					// escape run.
					task.update(false, op);
					if (metaData != null) {
						metaData.setUpdated(true);
					}
				} catch (UserError e) {
					// failed updates are ignored
				}
			}
		};
		forceProcess.start();
	}
}
