/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.PortProvider;

/**
 * Fulfilled where the port is (or is not) connected.
 */
public class PortConnectedCondition extends ParameterCondition {

	private final PortProvider portProvider;
	private final boolean connected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory, boolean connected) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.connected = connected;
	}

	@Override
	public boolean isConditionFullfilled() {
		Port port = portProvider.getPort();
		return port != null && port.isConnected() == connected;
	}
}
