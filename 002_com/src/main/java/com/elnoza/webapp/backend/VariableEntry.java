/*
 * Holds a variable's string value with the time it was set.
 */
package com.elnoza.webapp.backend;

import java.io.Serializable;

public class VariableEntry implements Serializable {

    private static final long serialVersionUID = -1772119926750434172L;
    public final String value;
    public final long timestamp;

    /**
     * Sets the timestamp on instantiation.
     */
    public VariableEntry(final String value) {
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Restores a stored timestamp instead of stamping the current time.
     */
    VariableEntry(final String value, final long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

}
