/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A port that delivers data to the input port connected to it.
 */
public class OutputPort extends Port {

	private static final java.util.concurrent.atomic.AtomicLong CONNECTIONS = new java.util.concurrent.atomic.AtomicLong();

	private InputPort destination;
	private long connection;

	public OutputPort(Ports<? extends Port> ports, String name) {
		super(ports, name);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Ports<OutputPort> getPorts() {
		return (Ports<OutputPort>) super.getPorts();
	}

	public InputPort getDestination() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	/** Connects this port to the input port, replacing earlier connections of either. */
	public void connectTo(InputPort inputPort) {
		disconnect();
		if (inputPort.getSource() != null) {
			inputPort.getSource().disconnect();
		}
		destination = inputPort;
		connection = CONNECTIONS.incrementAndGet();
		inputPort.setSource(this);
		getPorts().fireUpdate(this);
		inputPort.getPorts().fireUpdate(inputPort);
	}

	/** @return a number that grows with each connection made, so connections can be repeated in order */
	public long getConnectionNumber() {
		return connection;
	}

	public void disconnect() {
		if (destination != null) {
			InputPort inputPort = destination;
			destination.setSource(null);
			destination = null;
			getPorts().fireUpdate(this);
			inputPort.getPorts().fireUpdate(inputPort);
		}
	}

	/** Holds the data and hands it to the connected input port. */
	public void deliver(IOObject data) {
		setData(data);
		if (destination != null) {
			destination.receive(data);
		}
	}

	public void deliverMD(MetaData metaData) {
		setMetaData(metaData);
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}

	/** Forgets the data here and at the connected input port. */
	@Override
	public void clear() {
		super.clear();
		if (destination != null) {
			destination.clear();
		}
	}
	private final java.util.List<com.solrevex.operator.ports.metadata.MetaDataError> errors = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** Notes a problem found in the meta data at this port. */
	public void addError(com.solrevex.operator.ports.metadata.MetaDataError error) {
		errors.add(error);
	}

	public java.util.List<com.solrevex.operator.ports.metadata.MetaDataError> getErrors() {
		return errors;
	}
}
