/*
 * Wraps another precondition and applies it only when a chosen port's connection state matches the
 * expected one. Checking delegates to the wrapped condition under that test. Its description and
 * expected meta data always come from the wrapped condition, whatever the connection state.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.Precondition;

/**
 * A precondition that applies only while a port is connected (or only while it is not).
 */
public class PortConnectedPrecondition implements Precondition {

	private final Precondition condition;
	private final Port connectionPort;
	private final boolean connected;

	/**
	 * @param port
	 *            the port whose meta data is checked
	 * @param condition
	 *            the precondition checked there
	 * @param connectionPort
	 *            the port whose connection decides whether the condition applies
	 * @param connected
	 *            whether it applies while that port is connected (true) or unconnected (false)
	 */
	public PortConnectedPrecondition(Port port, Precondition condition, Port connectionPort, boolean connected) {
		// The port argument is not stored; check works only on the meta data it is given.
		this.condition = condition;
		this.connectionPort = connectionPort;
		this.connected = connected;
	}

	@Override
	public void check(MetaData metaData) {
		// For example, with connected set to false the wrapped check runs only while
		// connectionPort has no connection; once it is connected, any meta data passes.
		if (connectionPort.isConnected() == connected) {
			condition.check(metaData);
		}
	}

	@Override
	public String getDescription() {
		// The description and expected meta data do not depend on the connection state.
		return condition.getDescription();
	}

	@Override
	public MetaData getExpectedMetaData() {
		return condition.getExpectedMetaData();
	}
}
