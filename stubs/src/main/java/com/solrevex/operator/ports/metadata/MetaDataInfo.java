/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

/**
 * Whether meta data tells that something holds: yes, no or unknown.
 */
public enum MetaDataInfo {
	YES, NO, UNKNOWN
}
