/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects kept by name for the whole session of the host.
 */
public class IOObjectMap {

	private final Map<String, IOObject> objects = new ConcurrentHashMap<>();

	public IOObject get(String key) {
		return objects.get(key);
	}

	public void store(String key, IOObject object) {
		objects.put(key, object);
	}

	public Set<String> getAllKeys() {
		return new TreeSet<>(objects.keySet());
	}
}
