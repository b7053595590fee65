/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

/** Positions of a breakpoint at an operator. */
public interface BreakpointListener {

	int BREAKPOINT_BEFORE = 0;
	int BREAKPOINT_AFTER = 1;
}
