/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;

/**
 * A setup error of the meta data at a port.
 */
public interface MetaDataError extends ProcessSetupError {

	Port getPort();
}
