/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

/**
 * What owns a port collection: an operator (its outer ports) or a subprocess (inner ports).
 */
public interface PortOwner {

	/** @return the operator of the ports; for inner ports the enclosing chain */
	Operator getOperator();

	String getName();

	/** @return the subprocess in which the ports are connected */
	ExecutionUnit getConnectionContext();
}
