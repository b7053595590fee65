/*
 * Key made of an app location and a user name under which AppStateManager keeps its per-user name
 * sets; the hash is computed once in the constructor and reused by hashCode and equals.
 */
package com.elnoza.webapp.backend;

import java.io.Serializable;

public class AppEntryKey implements Serializable {

    private static final long serialVersionUID = -52218268145199258L;

    public final String appLocation;
    public final String userName;

    /*
     * PRECOMPUTED HASH-CODE FOR HASH-MAP SPEEDUP
     */
    private int hashCode;

    /**
     * userName must not be null, or computeHashCode throws; appLocation may be null.
     */
    public AppEntryKey(final String appLocation, final String userName) {
	this.appLocation = appLocation;
	this.userName = userName;
	this.hashCode = computeHashCode();
    }

    /**
     * For userName "a" (hash 97) and a null appLocation the result is 31 * (31 + 97) + 0 = 3968.
     */
    private int computeHashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + this.userName.hashCode();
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
	AppEntryKey other = (AppEntryKey) obj;
	// Different stored hashes rule out equality early, because the hash is built only from the two
	// fields compared below.
	if (this.hashCode != other.hashCode) {
	    return false;
	}
	if (!this.userName.equals(other.userName)) {
	    return false;
	}
	if (this.appLocation == null) {
	    return other.appLocation == null;
	} else
	    return this.appLocation.equals(other.appLocation);
    }
}
