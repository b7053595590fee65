/*
 * Supplies one meta data object for all ports managed by an input port extender. getMetaData
 * merges every example set meta data it finds, either intersecting or uniting their attributes by
 * name. Listeners are registered on each managed port so that a change on any input is reported.
 */
package com.elnoza.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.MetaDataChangeListener;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.List;

public class PortExtenderMetaDataProvider implements MetaDataProvider {

    private InputPortExtender extender;
    /**
     * True keeps only attributes whose names occur in every example set; false unites the
     * attributes of all of them.
     */
    private boolean intersect;

    public PortExtenderMetaDataProvider(InputPortExtender extender, boolean intersect) {
        this.extender = extender;
        this.intersect = intersect;
    }

    @Override
    public MetaData getMetaData() {
        if (this.extender != null) {
            // Entries that are not example set meta data are skipped by the loop below.
            List<MetaData> metaDatas = this.extender.getMetaData(true);
            ExampleSetMetaData emdReferenceSet = new ExampleSetMetaData();
            boolean isExampleSet = false;
            for (MetaData metaData : metaDatas) {
                if (metaData instanceof ExampleSetMetaData) {
                    ExampleSetMetaData emdNewSet = (ExampleSetMetaData) metaData;

                    if (isExampleSet) {
                        if (this.intersect) {
                            // A fresh set keeps only names found in both the new set and the
                            // reference, taking the reference's entry in the new set's order:
                            // reference {a,b,c} and new {c,a,d} give {c,a}.
                            ExampleSetMetaData emdIntersectedSet = new ExampleSetMetaData();
                            for (AttributeMetaData amd : emdNewSet.getAllAttributes()) {
                                AttributeMetaData amdReferenceSet = emdReferenceSet.getAttributeByName(amd.getName());
                                if (amdReferenceSet != null) {
                                    emdIntersectedSet.addAttribute(amdReferenceSet);
                                }
                            }
                            emdReferenceSet = emdIntersectedSet;
                        } else {
                            emdReferenceSet.addAllAttributes(emdNewSet.getAllAttributes());
                        }
                    } else {
                        // The first example set seeds the reference without intersecting, since
                        // intersecting with the empty start set would always give nothing.
                        emdReferenceSet.addAllAttributes(emdNewSet.getAllAttributes());
                        isExampleSet = true;
                    }
                }
            }
            if (isExampleSet) {
                return emdReferenceSet;
            } else {
                if (metaDatas.isEmpty()) {
                    return null;
                }
                // With no example set among the inputs, the first meta data is passed through
                // unchanged, or null if there is none.
                return metaDatas.get(0);
            }
        }
        return null;
    }

    @Override
    public void addMetaDataChangeListener(MetaDataChangeListener listener) {
        for (InputPort inputPort : this.extender.getManagedPorts()) {
            inputPort.registerMetaDataChangeListener(listener);
        }
    }

    @Override
    public void removeMetaDataChangeListener(MetaDataChangeListener listener) {
        for (InputPort inputPort : this.extender.getManagedPorts()) {
            inputPort.removeMetaDataChangeListener(listener);
        }
    }
}
