/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.gui.tools;

import java.io.Serializable;

/**
 * A version number major.minor.patch, ordered by its parts.
 */
public class VersionNumber implements Comparable<VersionNumber>, Serializable {

	private static final long serialVersionUID = 1L;

	private final int majorNumber;
	private final int minorNumber;
	private final int patchLevel;

	public VersionNumber(int majorNumber, int minorNumber) {
		this(majorNumber, minorNumber, 0);
	}

	public VersionNumber(int majorNumber, int minorNumber, int patchLevel) {
		this.majorNumber = majorNumber;
		this.minorNumber = minorNumber;
		this.patchLevel = patchLevel;
	}

	public int getMajorNumber() {
		return majorNumber;
	}

	public int getMinorNumber() {
		return minorNumber;
	}

	public int getPatchLevel() {
		return patchLevel;
	}

	@Override
	public int compareTo(VersionNumber other) {
		int result = Integer.compare(majorNumber, other.majorNumber);
		if (result == 0) {
			result = Integer.compare(minorNumber, other.minorNumber);
		}
		return result == 0 ? Integer.compare(patchLevel, other.patchLevel) : result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof VersionNumber && compareTo((VersionNumber) other) == 0;
	}

	@Override
	public int hashCode() {
		return (majorNumber * 1000 + minorNumber) * 1000 + patchLevel;
	}

	@Override
	public String toString() {
		return majorNumber + "." + minorNumber + "." + patchLevel;
	}

	public boolean isAtLeast(int major, int minor, int patch) {
		return compareTo(new VersionNumber(major, minor, patch)) >= 0;
	}
}
