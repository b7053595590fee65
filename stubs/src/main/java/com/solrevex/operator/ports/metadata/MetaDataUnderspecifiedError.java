/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

/**
 * The meta data at a port is not known well enough.
 */
public class MetaDataUnderspecifiedError extends SimpleMetaDataError {

	public MetaDataUnderspecifiedError(InputPort inputPort) {
		super(Severity.WARNING, inputPort, "input_underspecified", inputPort.getName());
	}
}
