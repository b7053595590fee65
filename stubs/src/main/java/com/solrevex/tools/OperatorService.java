/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.nio.file.FileObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The kinds of objects the host knows, by name.
 */
public class OperatorService {

	private static final Map<String, Class<? extends IOObject>> IO_OBJECT_CLASSES = new TreeMap<>();

	static {
		registerIOObjectClass("ExampleSet", ExampleSet.class);
		registerIOObjectClass("Collection", IOObjectCollection.class);
		registerIOObjectClass("File", FileObject.class);
	}

	public static synchronized void registerIOObjectClass(String name, Class<? extends IOObject> ioObjectClass) {
		IO_OBJECT_CLASSES.put(name, ioObjectClass);
	}

	public static synchronized Set<String> getIOObjectsNames() {
		return new java.util.TreeSet<>(IO_OBJECT_CLASSES.keySet());
	}

	/** @return the class registered under the name, else the IOObject class of that Java name, else null */
	@SuppressWarnings("rawtypes")
	public static synchronized Class getIOObjectClass(String name) {
		Class<? extends IOObject> ioObjectClass = IO_OBJECT_CLASSES.get(name);
		if (ioObjectClass == null && name != null) {
			try {
				ioObjectClass = Class.forName(name).asSubclass(IOObject.class);
			} catch (ClassNotFoundException | ClassCastException e) {
				return null;
			}
		}
		return ioObjectClass;
	}
}
