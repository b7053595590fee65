/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.ports.Port;

/**
 * Provides a port whose state a parameter condition looks at.
 */
public interface PortProvider {

	Port getPort();
}
