/*
 * Supplies the meta data currently at one input port, optionally passed through a transformer
 * function. Registering and removing meta data change listeners is forwarded to that same port, so
 * callers learn when the result may change.
 */
package com.elnoza.process.ports.metadata.provider;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.function.Function;

public class PortBasedMetaDataProvider implements MetaDataProvider {

    private final InputPort port;
    private Function<MetaData, MetaData> transformerFunction;

    public PortBasedMetaDataProvider(InputPort port) {
        this(port, null);
    }

    public PortBasedMetaDataProvider(InputPort port, Function<MetaData, MetaData> transformerFunction) {
        this.port = port;
        this.transformerFunction = transformerFunction;
    }

    @Override
    public MetaData getMetaData() {
        // Without a port there is nothing to read, so null is returned and the transformer is not
        // applied.
        if (port != null) {
            MetaData metaData = port.getMetaData();
            if (this.transformerFunction != null) {
                // The transformer receives the port's meta data as it is, which may be null.
                return transformerFunction.apply(metaData);
            } else {
                return metaData;
            }
        } else {
            return null;
        }
    }

    public void addMetaDataChangeListener(MetaDataChangeListener l) {
        port.registerMetaDataChangeListener(l);
    }

    public void removeMetaDataChangeListener(MetaDataChangeListener l) {
        port.removeMetaDataChangeListener(l);
    }

    public InputPort getInputPort() {
        return this.port;
    }

}
