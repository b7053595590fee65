/*
 * Derives the design-time meta data of each object of a cache entry through MetaData.forIOObject
 * and copies the entry's time stamp, so checks can work on this record without touching the cached
 * objects.
 */
package com.elnoza.cache;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The meta data of a {@link CacheEntry}'s objects, for the checks at design time.
 */
public class CacheEntryMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	public final List<MetaData> payload = new ArrayList<>();

	public final long timestamp;

	public CacheEntryMetaData(CacheEntry entry) {
		for (IOObject object : entry.payload) {
			// An empty slot stays null rather than being dropped, so payload index i here always
			// matches object i of the entry.
			payload.add(object == null ? null : MetaData.forIOObject(object));
		}
		this.timestamp = entry.timestamp;
	}
}
