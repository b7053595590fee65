/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

/**
 * A condition on the meta data at an input port.
 */
public interface Precondition {

	/** Checks the meta data at the port, null where nothing is known. */
	void check(MetaData metaData);

	default String getDescription() {
		return getClass().getSimpleName();
	}

	default void assumeSatisfied() {}

	default MetaData getExpectedMetaData() {
		return new MetaData();
	}
}
