/*
 * Derives a light description of a stored object for the metadata maps, keeping the object's
 * timestamp.
 */
package com.elnoza.webapp.backend;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.Serializable;

public class ObjectEntryMetaData implements Serializable {

    private static final long serialVersionUID = -7143762658824234664L;
    public final MetaData payload;
    public final long timestamp;

    public ObjectEntryMetaData(final ObjectEntry entry) {

        if (entry.payload != null) {
            // Example sets get their dedicated metadata; any other payload is described only by
            // its class, and a null payload leaves the metadata null.
            if (entry.payload instanceof ExampleSet) {
                payload = new ExampleSetMetaData((ExampleSet) entry.payload);
            } else {
                payload = new MetaData(entry.payload.getClass());
            }
        } else {
            payload = null;
        }
        // Copying the timestamp keeps object and metadata stamped alike.
        timestamp = entry.timestamp;
    }

    public ObjectEntryMetaData(final MetaData payload, final long timestamp) {
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
