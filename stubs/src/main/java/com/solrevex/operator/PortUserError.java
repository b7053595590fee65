/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.Port;

/**
 * A user error found at a port.
 */
public class PortUserError extends UserError {

	private static final long serialVersionUID = 1L;

	private final transient Port port;

	public PortUserError(Port port, int code, Object... arguments) {
		super(port.getPorts().getOwner().getOperator(), code, arguments);
		this.port = port;
	}

	public Port getPort() {
		return port;
	}
}
