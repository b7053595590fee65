/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Told when the meta data at a port changes.
 */
public interface MetaDataChangeListener {

	void informMetaDataChanged(MetaData newMetadata);
}
