/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.SimpleProcessSetupError;
import com.solrevex.operator.ports.Port;

/** A meta data error whose message is its key and arguments. */
public class SimpleMetaDataError extends SimpleProcessSetupError implements MetaDataError {

	private final transient Port port;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... i18nArgs) {
		super(severity, port == null ? null : port.getPorts().getOwner(), i18nKey, i18nArgs);
		this.port = port;
	}

	@Override
	public Port getPort() {
		return port;
	}
}
