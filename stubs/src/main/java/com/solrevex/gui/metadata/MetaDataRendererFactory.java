/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.metadata;

import java.awt.Component;

import com.solrevex.operator.ports.metadata.MetaData;

/**
 * Makes the component that shows meta data of a class, e.g. in a port's tool tip.
 */
public interface MetaDataRendererFactory {

	Class<? extends MetaData> getSupportedClass();

	Component createRenderer(MetaData metaData);
}
