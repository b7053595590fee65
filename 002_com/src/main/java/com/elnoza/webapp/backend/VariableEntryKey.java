package com.elnoza.webapp.backend;

import com.elnoza.webapp.Variable;

import java.io.Serializable;

/**
 * A key representation for a variable entry that combines the application location, the
 * variable, the current user and the session id into a single container
 * 
 */
public class VariableEntryKey implements Serializable {

	/** Generated serial version id */
	private static final long serialVersionUID = -52218268145199258L;

	/** The location of the application this variable belongs to */
	public final String appLocation;

	/**
	 * The variable this object represents
	 */
	public final Variable variable;

	/**
	 * The username of the user this variable is bound to
	 */
	public final String userName;

	/**
	 * The current sessionId
	 */
	public final String sessionId;

	/**
	 * The pre-computed hashCode due to the object's immutability
	 */
	private int hashCode;

	/**
	 * Creates a variable entry key for the provided parameters.
	 * 
	 * @param appLocation
	 *            The application this variable belongs to, may be <code>null</code>
	 * @param variable
	 *            The variable this entry represents, may be <code>null</code>
	 * @param userName
	 *            Username of the current user
	 * @param sessionId
	 *            SessionId of the currently active session
	 */
	public VariableEntryKey(String appLocation, Variable variable, String userName, String sessionId) {
		this.appLocation = appLocation;
		this.variable = variable;
		this.userName = userName;
		this.sessionId = sessionId;
		// The hash is computed once here; the fields are final, so it stays valid. userName and
		// sessionId must not be null, or computeHashCode throws a NullPointerException.
		this.hashCode = computeHashCode();
	}

	/**
	 * Pre-computes the final attributes hash for this object
	 */

	private int computeHashCode() {
		final int prime = 31;
		int result = 1;
		// A null variable or appLocation adds 0, so null is allowed for these two fields only.
		result = prime * result + ((variable == null) ? 0 : variable.hashCode());
		result = prime * result + userName.hashCode();
		result = prime * result + sessionId.hashCode();
		result = prime * result + ((appLocation == null) ? 0 : appLocation.hashCode());
		return result;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so an instance of a subclass never equals a VariableEntryKey.
		if (getClass() != obj.getClass()) {
			return false;
		}
		VariableEntryKey other = (VariableEntryKey) obj;
		// Equal keys always have equal cached hashes, so a mismatch rejects early before any
		// string compare.
		if (hashCode != other.hashCode) {
			return false;
		}
		if (variable == null) {
			if (other.variable != null) {
				return false;
			}
		} else if (!variable.equals(other.variable)) {
			return false;
		}
		if (!userName.equals(other.userName)) {
			return false;
		}
		if (!sessionId.equals(other.sessionId)) {
			return false;
		}
		if (appLocation == null) {
			return other.appLocation == null;
		} else return appLocation.equals(other.appLocation);
	}

}
