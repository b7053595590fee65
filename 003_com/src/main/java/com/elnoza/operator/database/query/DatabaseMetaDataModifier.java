package com.elnoza.operator.database.query;

import com.elnoza.objects.database.QueryMetaData;
import com.elnoza.objects.database.QueryObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.RepositoryAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public interface DatabaseMetaDataModifier {

	/**
	 * The listeners of each implementing operator. Interface fields are static, so the lists are
	 * kept by operator; an operator no longer referenced elsewhere drops out with its list.
	 */
	Map<DatabaseMetaDataModifier, List<MetaDataChangeListener>> listeners = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * Modifies the previous MetaData to make a new query MetaData you need to either modify the
	 * previous inputMetaData or create a new one. WARNING inputMetaData or resultingQueryMetaData
	 * canBe null!
	 * 
	 * @param inputMetaData
	 * @param resultingQueryMetaData
	 * @return the 'new' query metaData
	 */
	MetaData modifyResultingMetaData(MetaData inputMetaData, QueryMetaData resultingQueryMetaData) throws UserError;

	default void modfiyMetaData(QueryObject queryObject, RepositoryAccessor repositoryAccessor) throws UserError {
		QueryMetaData metaData = (QueryMetaData) queryObject.getQueryMetaData();
		if (metaData != null) {
			// The modifier gets a clone of the current metadata and a fresh QueryMetaData holding
			// only the table and configurable name. Its return value replaces the query's
			// metadata. Missing metadata stays null.
			queryObject.setQueryMetaData(modifyResultingMetaData(metaData.clone(), new QueryMetaData(metaData.getTableName(), metaData.getConfigurableName())));
		} else {
			queryObject.setQueryMetaData(null);
		}
	}

	default void registerMetaDataChangeListener(MetaDataChangeListener listener) {
		// Registering the same listener twice has no effect.
		List<MetaDataChangeListener> ownListeners = listeners.computeIfAbsent(this, modifier -> new ArrayList<>());
		if (!ownListeners.contains(listener)) {
			ownListeners.add(listener);
		}
	}

	default void notifyMetaDataChange() {
		for (MetaDataChangeListener listener : listeners.getOrDefault(this, Collections.emptyList())) {
			// Listeners are told that something changed, but receive no metadata.
			listener.informMetaDataChanged(null);
		}
	}

}
