/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

import java.io.Serializable;

/**
 * What is known of the data at a port before the process runs: its class.
 */
public class MetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends IOObject> dataClass;

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> dataClass) {
		this.dataClass = dataClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return dataClass;
	}

	/** @return whether data of this meta data may be given where the other is expected: its class is that class or a subclass */
	public boolean isCompatible(MetaData isData, CompatibilityLevel level) {
		return isData != null && getObjectClass().isAssignableFrom(isData.getObjectClass());
	}

	/** Notes the port the meta data passes; the stand-in keeps no history. */
	public void addToHistory(com.solrevex.operator.ports.OutputPort generator) {}

	@Override
	public MetaData clone() {
		try {
			return (MetaData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the meta data describing the object */
	public static MetaData forIOObject(IOObject ioo) {
		return MetaDataFactory.createMetaDataforIOObject(ioo, false);
	}

	@Override
	public String toString() {
		return dataClass.getSimpleName();
	}
}
