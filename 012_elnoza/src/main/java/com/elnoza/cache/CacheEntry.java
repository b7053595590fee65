/*
 * Holds the cached outputs together with their storage time in milliseconds since the epoch.
 */
package com.elnoza.cache;

import com.solrevex.operator.IOObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects a cached process delivered, one per output port (null where a port received
 * nothing), and the time they were stored.
 */
public class CacheEntry {

	public final List<IOObject> payload;

	public final long timestamp;

	public CacheEntry(List<IOObject> payload) {
		this(payload, System.currentTimeMillis());
	}

	CacheEntry(List<IOObject> payload, long timestamp) {
		// The list is copied, so later changes to the caller's list do not reach the entry.
		this.payload = new ArrayList<>(payload);
		this.timestamp = timestamp;
	}
}
