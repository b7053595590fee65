/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * IOObjects a process keeps under names while it runs.
 */
public class IOObjectMap {

	private final Map<String, IOObject> objects = new LinkedHashMap<>();

	public synchronized IOObject get(String name) {
		return objects.get(name);
	}

	public synchronized void store(String name, IOObject object) {
		objects.put(name, object);
	}

	public synchronized void clear() {
		objects.clear();
	}

	public synchronized Set<String> getAllKeys() {
		return new TreeSet<>(objects.keySet());
	}
}
