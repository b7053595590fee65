/*
 * Key of a registered session: app location plus session id, with the hash computed once and
 * reused by hashCode and equals.
 */
package com.elnoza.webapp.backend;

import java.io.Serializable;

public class SessionEntryKey implements Serializable {

    private static final long serialVersionUID = -52218268145199258L;

    public final String appLocation;
    public final String sessionID;

    /*
     * PRECOMPUTED HASH-CODE FOR HASH-MAP SPEEDUP
     */
    private int hashCode;

    /**
     * sessionId must not be null, since computeHashCode dereferences it; appLocation may be null.
     */
    public SessionEntryKey(final String appLocation, final String sessionId) {
	this.appLocation = appLocation;
	this.sessionID = sessionId;
	this.hashCode = computeHashCode();
    }

    /**
     * Session id "a" (hash 97) with a null location gives 31 * (31 + 97) + 0 = 3968.
     */
    private int computeHashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + this.sessionID.hashCode();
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
	SessionEntryKey other = (SessionEntryKey) obj;
	// The hash depends only on the two compared fields, so different hashes already prove
	// inequality.
	if (this.hashCode != other.hashCode) {
	    return false;
	}
	if (!this.sessionID.equals(other.sessionID)) {
	    return false;
	}
	if (this.appLocation == null) {
	    return other.appLocation == null;
	} else
	    return this.appLocation.equals(other.appLocation);
    }
}
