/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Meta data at a port is not of the class asked for.
 */
public class IncompatibleMDClassException extends UserError {

	private static final long serialVersionUID = 1L;

	public IncompatibleMDClassException(MetaData metaData, Class<? extends MetaData> desiredClass, Port port) {
		super(port.getPorts().getOwner().getOperator(), 156, metaData.getClass().getSimpleName(), port.getSpec(),
				desiredClass.getSimpleName());
	}
}
