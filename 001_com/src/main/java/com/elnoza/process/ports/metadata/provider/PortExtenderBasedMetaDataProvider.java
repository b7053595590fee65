/*
 * Returns the metadata of one port, picked by index, from a one-to-many port extender, optionally
 * transformed, and adds or removes listeners on the input port of the matching port row. An index
 * past the end gives null metadata and makes the listener calls do nothing.
 */
package com.elnoza.process.ports.metadata.provider;

import com.elnoza.process.ports.OneToManyExtender;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.List;
import java.util.function.Function;

public class PortExtenderBasedMetaDataProvider implements MetaDataProvider {
	
	private Function<MetaData, MetaData> transformerFunction;
	private int portIndex;
	private OneToManyExtender extender;

	public PortExtenderBasedMetaDataProvider(OneToManyExtender extender, int portIndex) {
		this(extender, portIndex, null);
	}
	
	public PortExtenderBasedMetaDataProvider( OneToManyExtender extender, int portIndex, Function<MetaData, MetaData> transformerFunction) {
		this.extender = extender;
		this.portIndex = portIndex;
		this.transformerFunction = transformerFunction;			
	}
	
	@Override
	public MetaData getMetaData() {
		try {
			if ( extender == null ) {
				return null;
			} else {
				List<MetaData> metaDatas = extender.getMetaDataOrNull();
				// For example, with two metadata entries an index of 2 gives null, since 2 <= 2.
				if ( metaDatas.size() <= portIndex ) {
					return null;
				} else {
					MetaData metaData = metaDatas.get(portIndex);
					if ( transformerFunction == null )
						return metaData;
					else
						return transformerFunction.apply(metaData);
 				}
			}
		} catch ( UserError e ) {
			// A UserError from the extender is turned into null metadata, so callers never see the
			// exception.
			return null;
		}
	}

	
	@Override
	public void addMetaDataChangeListener(MetaDataChangeListener l) {
		List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
		// The port rows list is checked here instead of the metadata list, because the listener
		// goes on the row's input port.
		if ( portRows.size() > portIndex ) {
			portRows.get(portIndex).getInputPort().registerMetaDataChangeListener(l);
		}
	}

	@Override
	public void removeMetaDataChangeListener(MetaDataChangeListener l) {
		List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
		if ( portRows.size() > portIndex ) {
			portRows.get(portIndex).getInputPort().removeMetaDataChangeListener(l);
		}
	}

}
