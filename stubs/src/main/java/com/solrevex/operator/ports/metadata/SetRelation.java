/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

/**
 * How a known set relates to the real one.
 */
public enum SetRelation {
	UNKNOWN, SUBSET, SUPERSET, EQUAL
}
