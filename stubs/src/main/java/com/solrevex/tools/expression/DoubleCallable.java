/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

/** Computes a number. */
public interface DoubleCallable {

	double call() throws Exception;
}
