/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.parameter;

import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Supplies the meta data a parameter refers to, for example the attributes it offers.
 */
public interface MetaDataProvider {

	MetaData getMetaData();

	void addMetaDataChangeListener(MetaDataChangeListener l);

	void removeMetaDataChangeListener(MetaDataChangeListener l);
}
