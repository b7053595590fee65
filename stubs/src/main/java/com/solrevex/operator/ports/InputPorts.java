/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

/**
 * The input ports of an operator, or the inner sinks of a subprocess.
 */
public class InputPorts extends Ports<InputPort> {

	public InputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	protected InputPort newPort(String name) {
		return new InputPort(this, name);
	}

	/** Creates and adds a port that expects data of the class. */
	public InputPort createPort(String name, Class<? extends com.solrevex.operator.IOObject> dataClass) {
		InputPort port = createPort(name);
		port.addPrecondition(new com.solrevex.operator.ports.metadata.SimplePrecondition(port,
				new com.solrevex.operator.ports.metadata.MetaData(dataClass)));
		return port;
	}

	public InputPort createPort(String name, com.solrevex.operator.ports.metadata.MetaData metaData) {
		InputPort port = createPort(name);
		port.addPrecondition(new com.solrevex.operator.ports.metadata.SimplePrecondition(port, metaData));
		return port;
	}
}
