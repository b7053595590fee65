/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered collection of IOObjects, the input and the results of a process.
 */
public class IOContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<IOObject> objects;

	public IOContainer(IOObject... objects) {
		this(Arrays.asList(objects));
	}

	public IOContainer(List<? extends IOObject> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public int size() {
		return objects.size();
	}

	public IOObject getElementAt(int index) {
		return objects.get(index);
	}

	public List<IOObject> asList() {
		return new ArrayList<>(objects);
	}

	/** @return the first object of the class */
	public <T extends IOObject> T get(Class<T> type) throws MissingIOObjectException {
		for (IOObject object : objects) {
			if (type.isInstance(object)) {
				return type.cast(object);
			}
		}
		throw new MissingIOObjectException(type);
	}

	@Override
	public String toString() {
		return objects.toString();
	}
	public IOObject[] getIOObjects() {
		return asList().toArray(new IOObject[0]);
	}
}
