/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

/**
 * The output ports of an operator, or the inner sources of a subprocess.
 */
public class OutputPorts extends Ports<OutputPort> {

	public OutputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected OutputPort newPort(String name) {
		return new OutputPort(this, name);
	}

	/** Creates and adds a port that delivers data of the class. */
	public OutputPort createPort(String name, Class<? extends com.solrevex.operator.IOObject> dataClass) {
		return createPort(name);
	}
}
