/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

/**
 * Expects an example set at a port, optionally with attributes of given names and value type.
 */
public class ExampleSetPrecondition extends SimplePrecondition {

	public ExampleSetPrecondition(InputPort inputPort) {
		super(inputPort, new ExampleSetMetaData());
	}

	/**
	 * Value types and required special attributes are ignored in this stub and the inherited check
	 * is empty, so nothing is enforced; the host reports meta data lacking them.
	 */
	public ExampleSetPrecondition(InputPort inputPort, int allowedValueTypes, String... requiredSpecialAttributes) {
		this(inputPort);
	}

	public ExampleSetPrecondition(InputPort inputPort, String[] requiredAttributeNames, int allowedValueTypes) {
		this(inputPort);
	}
}
