/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.gui.tools.VersionNumber;

/**
 * A version of an operator's behaviour: a process written for an older version keeps the old
 * behaviour where it changed.
 */
public class OperatorVersion extends VersionNumber {

	private static final long serialVersionUID = 1L;

	public OperatorVersion(int majorNumber, int minorNumber, int patchLevel) {
		super(majorNumber, minorNumber, patchLevel);
	}

	/** @return the version of the host's operators: that of the host */
	public static OperatorVersion getLatestVersion() {
		VersionNumber host = com.solrevex.SolreVex.getVersion();
		return new OperatorVersion(host.getMajorNumber(), host.getMinorNumber(), host.getPatchLevel());
	}

	/** @return a version written MAJOR.MINOR.PATCH */
	public static OperatorVersion parse(String text) {
		String[] parts = text.trim().split("\\.");
		return new OperatorVersion(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0,
				parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
	}

	public boolean isAtMost(OperatorVersion other) {
		return compareTo(other) <= 0;
	}
}
