/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A collection of IOObjects, which may hold collections in turn.
 */
public class IOObjectCollection<T extends IOObject> extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<T> objects = new ArrayList<>();

	public IOObjectCollection() {}

	public IOObjectCollection(List<T> objects) {
		this.objects.addAll(objects);
	}

	public void add(T object) {
		objects.add(object);
	}

	public int size() {
		return objects.size();
	}

	public Stream<T> stream() {
		return objects.stream();
	}

	/** @return the objects, with those of nested collections in their place */
	public List<IOObject> getObjectsRecursive() {
		List<IOObject> result = new ArrayList<>();
		for (T object : objects) {
			if (object instanceof IOObjectCollection) {
				result.addAll(((IOObjectCollection<?>) object).getObjectsRecursive());
			} else {
				result.add(object);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Collection of " + objects.size() + " objects");
		for (T object : objects) {
			builder.append("\n").append(object);
		}
		return builder.toString();
	}
}
