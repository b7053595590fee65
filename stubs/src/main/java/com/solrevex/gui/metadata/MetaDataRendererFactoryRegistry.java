/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.metadata;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ports.metadata.MetaData;

/**
 * The registered meta data renderer factories.
 */
public class MetaDataRendererFactoryRegistry {

	private static final MetaDataRendererFactoryRegistry INSTANCE = new MetaDataRendererFactoryRegistry();

	private final List<MetaDataRendererFactory> factories = new ArrayList<>();

	public static MetaDataRendererFactoryRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void register(MetaDataRendererFactory factory) {
		factories.add(factory);
	}

	/** @return the component of the factory registered last for the meta data's class, or null */
	public synchronized Component createRenderer(MetaData metaData) {
		for (int i = factories.size() - 1; i >= 0; i--) {
			if (factories.get(i).getSupportedClass().isInstance(metaData)) {
				return factories.get(i).createRenderer(metaData);
			}
		}
		return null;
	}
}
