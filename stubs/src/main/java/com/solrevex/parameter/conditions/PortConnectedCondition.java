/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.PortProvider;

/**
 * Fulfilled when the provided port's connection state is the expected one.
 */
public class PortConnectedCondition extends ParameterCondition {

	private final PortProvider portProvider;
	private final boolean expectedConnected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory, boolean expectedConnected) {
		super(handler, becomeMandatory);
		this.portProvider = portProvider;
		this.expectedConnected = expectedConnected;
	}

	@Override
	public boolean isConditionFullfilled() {
		return portProvider.getPort() != null && portProvider.getPort().isConnected() == expectedConnected;
	}
}
