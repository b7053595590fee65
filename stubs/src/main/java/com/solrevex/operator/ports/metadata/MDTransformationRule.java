/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

/**
 * A rule that computes the meta data of output ports from that of input ports.
 */
public interface MDTransformationRule {

	void transformMD();
}
