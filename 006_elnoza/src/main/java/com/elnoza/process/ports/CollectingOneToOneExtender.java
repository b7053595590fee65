/*
 * Gathers the object on each managed input port and appends it to a collection held on the paired
 * output port, so repeated calls to collect build one growing collection per pair. reset seeds the
 * outputs before a series of collect calls. transformMetaData wraps each input's metadata in
 * CollectionMetaData so the outputs advertise collections.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A port extender that collects the data arriving at each input port into a collection on the paired output port.
 */
public class CollectingOneToOneExtender extends OneToOneExtender {

    public CollectingOneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
        super(name, inPorts, outPorts);
    }

    public void collect() {
        // The lock keeps two threads from both finding no output for a pair and each delivering
        // its own one-element collection, which would lose one of the objects.
        synchronized (this) { // don't let multiple threads collect in parallel

            for (PortPairExtender.PortPair pair : getManagedPairs()) {
                IOObject data = pair.getInputPort().getAnyDataOrNull();
                if (data != null) {
                    // deliver to collection port
                    IOObject output = pair.getOutputPort().getAnyDataOrNull();
                    // With no output yet, the first object starts a one-element collection. If the
                    // output holds something that is not a collection, the object is not stored
                    // anywhere, though the input is still cleared below.
                    if (output == null) {
                        IOObjectCollection<IOObject> collection = new IOObjectCollection<IOObject>();
                        collection.add(data);
                        pair.getOutputPort().deliver(collection);

                    } else if (output instanceof IOObjectCollection<?>) {
                        ((IOObjectCollection<IOObject>) output).add(data);
                        pair.getOutputPort().deliver(output);
                    }
                }

                // clear the input port
                pair.getInputPort().clear(Port.CLEAR_DATA);
            }

        }
    }

    @Override
    protected MetaData transformMetaData(MetaData md) {
        return new CollectionMetaData(md);
    }

    public void reset() {
        for (PortPairExtender.PortPair pair : getManagedPairs()) {
            // connected ports start with an empty collection
            if (pair.getInputPort().isConnected()) {
                // Connected inputs get an empty collection, so their output carries a collection
                // even if collect never adds to it. Outputs of unconnected inputs are emptied.
                pair.getOutputPort().deliver(new IOObjectCollection<IOObject>());
            } else {
                pair.getOutputPort().clear(Port.CLEAR_DATA);
            }

        }
    }

}
