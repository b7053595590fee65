/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

/**
 * Adds numbered ports to port collections as they get connected: one free port (or row of ports)
 * always follows the last connected one.
 */
public interface PortExtender {

	/** @return the name of the ports without their number, e.g. "input " */
	String getNamePrefix();

	void ensureMinimumNumberOfPorts(int minNumber);
}
