/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.report;

/**
 * A named stream of reports a process writes to; the stand-in opens none.
 */
public interface ReportStream {

	String getName();
}
