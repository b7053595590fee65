/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

/**
 * Expects meta data of one class at a port.
 */
public class SimplePrecondition implements Precondition {

	private final InputPort inputPort;
	private final MetaData expected;
	private final boolean mandatory;

	public SimplePrecondition(InputPort inputPort, MetaData expected) {
		this(inputPort, expected, true);
	}

	public SimplePrecondition(InputPort inputPort, MetaData expected, boolean mandatory) {
		this.inputPort = inputPort;
		this.expected = expected;
		this.mandatory = mandatory;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	/**
	 * Empty in this stub: meta data of another class, or none at a mandatory port, raises no
	 * error, whereas the host reports both.
	 */
	@Override
	public void check(MetaData metaData) {}

	@Override
	public MetaData getExpectedMetaData() {
		return expected;
	}

	/** @return whether the port must be connected */
	protected boolean isMandatory() {
		return mandatory;
	}
}
