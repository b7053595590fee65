/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.ports.Port;

/**
 * Gives a port, for conditions that depend on it.
 */
public interface PortProvider {

	Port getPort();
}
