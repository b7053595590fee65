/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * The host's logger.
 */
public class LogService {

	private static final Logger ROOT = Logger.getLogger("com.solrevex");

	public static Logger getRoot() {
		return ROOT;
	}

	/** Log levels of {@code Operator.log(String, int)}. */
	public static final int MINIMUM = 0;
	public static final int NOTE = 3;
	public static final int WARNING = 5;
	public static final int ERROR = 6;
}
