/*
 * Returns the metadata of one input port, optionally passed through a transformer function, and
 * adds or removes change listeners on that same port. With no port, getMetaData returns null.
 */
package com.elnoza.process.ports.metadata.provider;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.function.Function;

public class PortBasedMetaDataProvider implements MetaDataProvider {

	private final InputPort port;
	/**
	 * Null means the port's metadata is returned unchanged; the one-argument constructor sets it
	 * that way.
	 */
	private Function<MetaData,MetaData> transformerFunction;
	
	public PortBasedMetaDataProvider(InputPort port) {
		this(port,null);
	}
	public PortBasedMetaDataProvider(InputPort port, Function<MetaData,MetaData> transformerFunction) {
		this.port = port;
		this.transformerFunction = transformerFunction;
	}
	
	@Override
	public MetaData getMetaData() {
		if (port != null) {
			MetaData metaData = port.getMetaData();
			// The transformer gets exactly what the port returns, so it may need to handle
			// whatever metadata the port currently holds.
			if ( transformerFunction != null )
				return transformerFunction.apply(metaData);
			else
				return metaData;
		} else {
			return null;
		}
	}

	@Override
	public void addMetaDataChangeListener(MetaDataChangeListener l) {
		port.registerMetaDataChangeListener(l);
	}

	@Override
	public void removeMetaDataChangeListener(MetaDataChangeListener l) {
		port.removeMetaDataChangeListener(l);
	}
	
	public InputPort getInputPort() {
		return port;
	}

}
