/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A named port of an operator or subprocess that carries data and meta data.
 */
public abstract class Port {

	/** Flag of {@link #clear(int)}: forget the data. */
	public static final int CLEAR_DATA = 4;

	private final Ports<? extends Port> ports;
	private String name;
	private IOObject data;
	private MetaData metaData;

	protected Port(Ports<? extends Port> ports, String name) {
		this.ports = ports;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public Ports<? extends Port> getPorts() {
		return ports;
	}

	public abstract boolean isConnected();

	/** Sets the data this port holds. */
	protected void setData(IOObject data) {
		this.data = data;
	}

	/** Forgets the data. */
	public void clear() {
		this.data = null;
	}

	/** Forgets what the flags name; the stand-in holds only data ({@link #CLEAR_DATA}). */
	public void clear(int clearFlags) {
		if ((clearFlags & CLEAR_DATA) != 0) {
			clear();
		}
	}

	/** @return false: the stand-in locks no ports */
	public boolean isLocked() {
		return false;
	}

	/**
	 * @return the data as the given class
	 * @throws UserError
	 *             when there is none (code 149) or it is of another class (code 156)
	 */
	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		T result = getDataOrNull(desiredClass);
		if (result == null) {
			throw new UserError(ports.getOwner().getOperator(), 149, getSpec());
		}
		return result;
	}

	/**
	 * @return the data as the given class, or null when there is none
	 * @throws UserError
	 *             when it is of another class (code 156)
	 */
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		if (data == null) {
			return null;
		}
		if (!desiredClass.isInstance(data)) {
			throw new UserError(ports.getOwner().getOperator(), 156, data.getClass().getSimpleName(), getSpec(),
					desiredClass.getSimpleName());
		}
		return desiredClass.cast(data);
	}

	public IOObject getAnyDataOrNull() {
		return data;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	protected void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	/** @return the port named with its owner */
	public String getSpec() {
		return ports.getOwner().getName() + "." + name;
	}

	@Override
	public String toString() {
		return getSpec();
	}
}
