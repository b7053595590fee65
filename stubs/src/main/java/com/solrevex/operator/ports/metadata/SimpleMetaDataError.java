/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.Port;

import java.util.Arrays;

/**
 * A meta data error at a port, named by its key; the message is the key and its arguments.
 */
public class SimpleMetaDataError implements MetaDataError {

	private final Severity severity;
	private final transient Port port;
	private final String i18nKey;
	private final Object[] i18nArgs;

	public SimpleMetaDataError(Severity severity, Port port, String i18nKey, Object... i18nArgs) {
		this.severity = severity;
		this.port = port;
		this.i18nKey = i18nKey;
		this.i18nArgs = i18nArgs;
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessage() {
		// This stub shows the key and its arguments as they are, while the host looks the key up
		// in its message bundle and fills the arguments in.
		return i18nKey + (i18nArgs == null || i18nArgs.length == 0 ? "" : " " + Arrays.deepToString(i18nArgs));
	}
}
