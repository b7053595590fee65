/*
 * Supplies the meta data of one port of a one-to-many extender, chosen by its index, optionally
 * through a transformer function. Change listeners are attached to the input port of the port row
 * at that index, so they follow the same port whose meta data is returned.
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
    /**
     * Zero-based index into both the extender's meta data list and its port rows.
     */
    private int portIndex;
    private OneToManyExtender extender;

    public PortExtenderBasedMetaDataProvider(OneToManyExtender extender, int portIndex) {
        this(extender, portIndex, null);

    }

    public PortExtenderBasedMetaDataProvider(OneToManyExtender extender, int portIndex, Function<MetaData, MetaData> transformerFunction) {
        this.extender = extender;
        this.portIndex = portIndex;
        this.transformerFunction = transformerFunction;
    }

    @Override
    public MetaData getMetaData() {
        try {
            if (extender == null) {
                return null;
            }
            List<MetaData> metaDatas = extender.getMetaDataOrNull();
            // Example: with two meta data entries, an index of 2 or higher yields null rather than
            // an index error.
            if (metaDatas.size() <= portIndex) {
                return null;
            }
            MetaData metaData = metaDatas.get(portIndex);
            if (transformerFunction == null) {
                return metaData;
            } else {
                return transformerFunction.apply(metaData);
            }
        } catch (UserError e) {
            return null;
        }

    }

    public void addMetaDataChangeListener(MetaDataChangeListener l) {
        // A row must exist at the index; if it does not exist yet, this call registers nothing.
        final List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
        if (portRows.size() > portIndex) {
            portRows.get(portIndex).getInputPort().registerMetaDataChangeListener(l);
        }
    }

    public void removeMetaDataChangeListener(MetaDataChangeListener l) {
        // As with registration, removal reaches only the row that exists at the index at the time
        // of the call.
        final List<OneToManyExtender.PortRow> portRows = extender.getPortRows();
        if (portRows.size() > portIndex) {
            portRows.get(portIndex).getInputPort().removeMetaDataChangeListener(l);
        }
    }

}
