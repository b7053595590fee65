/*
 * Holds the entries of an indexed object in a LinkedHashMap keyed by IndexedIOObjectKey, so getAll
 * returns them in the order they were first put. Index column names and types are fixed at
 * construction and copied both on the way in and on the way out.
 */
package com.elnoza.objects.indexed;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.container.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the entries of an {@link IndexedIOObject} in the order they are put.
 */
public abstract class AbstractIndexedIOObject<T extends IOObject> extends ResultObjectAdapter implements IndexedIOObject<T> {

	private static final long serialVersionUID = 1L;

	private final String[] indexColumnNames;
	private final int[] indexColumnTypes;
	private final LinkedHashMap<IndexedIOObjectKey, T> entries = new LinkedHashMap<>();

	protected AbstractIndexedIOObject(String[] indexColumnNames, int[] indexColumnTypes) {
		// Cloned so that later changes to the caller's arrays cannot change the index columns.
		this.indexColumnNames = indexColumnNames.clone();
		this.indexColumnTypes = indexColumnTypes.clone();
	}

	/** Stores the object under the key, replacing one stored there before. */
	public void put(IndexedIOObjectKey key, T object) {
		// Putting an equal key again replaces the object but keeps the key's first position in the
		// order.
		entries.put(key, object);
	}

	@Override
	public List<Pair<IndexedIOObjectKey, T>> getAll() {
		// A new list on every call, so changing it leaves the stored entries as they are.
		List<Pair<IndexedIOObjectKey, T>> all = new ArrayList<>();
		for (Map.Entry<IndexedIOObjectKey, T> entry : entries.entrySet()) {
			all.add(new Pair<>(entry.getKey(), entry.getValue()));
		}
		return all;
	}

	@Override
	public T get(IndexedIOObjectKey key) {
		return entries.get(key);
	}

	@Override
	public String[] getIndexColumnNames() {
		// Returns a copy, so callers cannot change the stored names; getIndexColumnTypes does the
		// same.
		return indexColumnNames.clone();
	}

	@Override
	public int[] getIndexColumnTypes() {
		return indexColumnTypes.clone();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " of " + entries.size() + " entries by " + String.join(", ", indexColumnNames);
	}
}
