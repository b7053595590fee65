/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.quickfix;

/** A change offered to the user that mends a setup error. */
public interface QuickFix {

	void apply();
}
