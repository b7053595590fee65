/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

/**
 * How strictly meta data is compared with what a port expects.
 */
public enum CompatibilityLevel {
	PRE_VERSION_5, VERSION_5
}
