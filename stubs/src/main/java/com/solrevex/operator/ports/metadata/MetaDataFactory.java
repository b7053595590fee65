/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the meta data of IOObjects; plug-ins register a meta data class for their object classes.
 * A registered class needs a constructor (object class, boolean shortened).
 */
public class MetaDataFactory {

	private static final Map<Class<? extends IOObject>, Class<? extends MetaData>> IOO_TO_MD = new LinkedHashMap<>();

	public static synchronized void registerIOObjectMetaData(Class<? extends IOObject> ioObjectClass,
			Class<? extends MetaData> metaDataClass) {
		IOO_TO_MD.put(ioObjectClass, metaDataClass);
	}

	/** @return the meta data of the object: of its registered class, else plain meta data of its class */
	public static synchronized MetaData createMetaDataforIOObject(IOObject ioo, boolean shortened) {
		for (Map.Entry<Class<? extends IOObject>, Class<? extends MetaData>> entry : IOO_TO_MD.entrySet()) {
			if (entry.getKey().isInstance(ioo)) {
				try {
					return entry.getValue().getConstructor(entry.getKey(), boolean.class).newInstance(ioo, shortened);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create meta data of " + ioo.getClass().getName(), e);
				}
			}
		}
		return new MetaData(ioo.getClass());
	}
}
