/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.Precondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A port that receives data from the output port connected to it.
 */
public class InputPort extends Port {

	private OutputPort source;
	private final List<Precondition> preconditions = new ArrayList<>();

	public InputPort(Ports<? extends Port> ports, String name) {
		super(ports, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Ports<InputPort> getPorts() {
		return (Ports<InputPort>) super.getPorts();
	}

	public OutputPort getSource() {
		return source;
	}

	void setSource(OutputPort source) {
		this.source = source;
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	/** Takes data delivered to this port. */
	public void receive(IOObject data) {
		setData(data);
	}

	public void receiveMD(com.solrevex.operator.ports.metadata.MetaData metaData) {
		setMetaData(metaData);
	}

	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	private final List<com.solrevex.operator.ports.metadata.MetaDataError> errors = new ArrayList<>();

	/** Notes a meta data error at this port. */
	public void addError(com.solrevex.operator.ports.metadata.MetaDataError error) {
		errors.add(error);
	}

	public List<com.solrevex.operator.ports.metadata.MetaDataError> getErrors() {
		return new ArrayList<>(errors);
	}

	/**
	 * @return the meta data as the given class, or null when there is none
	 * @throws IncompatibleMDClassException
	 *             when it is of another class
	 */
	public <T extends com.solrevex.operator.ports.metadata.MetaData> T getMetaData(Class<T> desiredClass)
			throws IncompatibleMDClassException {
		com.solrevex.operator.ports.metadata.MetaData metaData = getMetaData();
		if (metaData != null && !desiredClass.isInstance(metaData)) {
			throw new IncompatibleMDClassException(metaData, desiredClass, this);
		}
		return desiredClass.cast(metaData);
	}

	public Collection<Precondition> getAllPreconditions() {
		return new ArrayList<>(preconditions);
	}

	private final List<MetaDataChangeListener> metaDataChangeListeners = new ArrayList<>();

	public void registerMetaDataChangeListener(MetaDataChangeListener listener) {
		metaDataChangeListeners.add(listener);
	}

	public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
		metaDataChangeListeners.remove(listener);
	}
}
