/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

/**
 * A {@link PortPairExtender} of pairs only passed through.
 */
public class DummyPortPairExtender extends PortPairExtender {

	public DummyPortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		super(name, inPorts, outPorts);
	}
}
