/*
 * Pairs input and output ports one to one and moves data across them by position, in
 * getManagedPairs order. getDataOrNull reads one entry per pair and deliver writes list items to
 * pairs in that same order. startAndReturn only lets start be chained onto construction.
 */
package com.elnoza.process.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OneToOneExtender extends PortPairExtender {

    public OneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
        super(name, inPorts, outPorts);
    }

    public OneToOneExtender(String name, InputPorts inPorts, OutputPorts outPorts, MetaData preconditionMetaData) {
        super(name, inPorts, outPorts, preconditionMetaData);
    }

    /**
     * Starts the extender, see {@link #start()}.
     *
     * @return this extender
     */
    public OneToOneExtender startAndReturn() {
        start();
        return this;
    }

    public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {
        // The list has exactly one entry per managed pair, in pair order, so index i refers to
        // pair i. A pair without data keeps its slot with whatever getDataOrNull returned for it.
        List<T> results = new LinkedList<T>();
        for (PortPair pair : getManagedPairs()) {
            T data = pair.getInputPort().getDataOrNull(desiredClass);
            results.add(data);
        }
        return results;
    }

    public void deliver(List<? extends IOObject> ioObjectList) {
        // Objects and pairs are matched by position. Objects beyond the number of pairs are
        // dropped, and if the list is shorter, the remaining output ports are left unchanged.
        Iterator<PortPair> portIterator = getManagedPairs().iterator();
        for (IOObject object : ioObjectList) {
            if (portIterator.hasNext()) {
                PortPair pair = portIterator.next();
                pair.getOutputPort().deliver(object);
            }
        }
    }

}
