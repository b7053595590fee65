/*
 * Key of a single stored object: app location, object name, user name and session id, with the
 * hash computed once in the constructor and reused by hashCode and equals.
 */
package com.elnoza.webapp.backend;

import java.io.Serializable;

public class ObjectEntryKey implements Serializable {

    private static final long serialVersionUID = -52218268145199258L;

    public final String appLocation;
    public final String appObjectName;
    public final String userName;
    public final String sessionId;

    /*
     * PRECOMPUTED HASH-CODE FOR HASH-MAP SPEEDUP
     */
    private int hashCode;

    /**
     * userName and sessionId must not be null, or computeHashCode throws; appLocation and
     * appObjectName may be null and then hash as 0.
     */
    public ObjectEntryKey(final String appLocation, final String appObjectName, final String userName,
            final String sessionId) {
        this.appLocation = appLocation;
        this.appObjectName = appObjectName;
        this.userName = userName;
        this.sessionId = sessionId;
        this.hashCode = computeHashCode();
    }

    /**
     * Fields are mixed in the order object name, user, session, location; for example, all-null
     * strings except user "a" and session "a" give ((31 * 31 + 97) * 31 + 97) * 31 = 983118.
     */
    private int computeHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.appObjectName == null) ? 0 : this.appObjectName.hashCode());
        result = prime * result + this.userName.hashCode();
        result = prime * result + this.sessionId.hashCode();
        result = prime * result + ((this.appLocation == null) ? 0 : this.appLocation.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ObjectEntryKey other = (ObjectEntryKey) obj;
        // Since the hash is built from exactly the four compared fields, different hashes mean the
        // keys cannot be equal.
        if (this.hashCode != other.hashCode) {
            return false;
        }
        // Null object names are equal only to each other.
        if (this.appObjectName == null) {
            if (other.appObjectName != null) {
                return false;
            }
        } else if (!this.appObjectName.equals(other.appObjectName)) {
            return false;
        }
        if (!this.userName.equals(other.userName)) {
            return false;
        }
        if (!this.sessionId.equals(other.sessionId)) {
            return false;
        }
        if (this.appLocation == null) {
            return other.appLocation == null;
        } else
            return this.appLocation.equals(other.appLocation);
    }
}
