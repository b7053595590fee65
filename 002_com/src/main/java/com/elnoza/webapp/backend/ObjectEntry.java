/*
 * Holds a stored object payload with the time it was created.
 */
package com.elnoza.webapp.backend;

import com.solrevex.operator.IOObject;

import java.io.Serializable;

public class ObjectEntry implements Serializable {

    private static final long serialVersionUID = -1772119926750434172L;
    public final IOObject payload;
    public final long timestamp;

    /**
     * Sets the timestamp on instantiation.
     */
    public ObjectEntry(final IOObject payload) {
        this.payload = payload;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Restores an entry with a timestamp read back from storage, leaving it unchanged.
     */
    ObjectEntry(final IOObject payload, final long timestamp) {
        this.payload = payload;
        this.timestamp = timestamp;
    }
}
