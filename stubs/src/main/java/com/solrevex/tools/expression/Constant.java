/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

/** A named constant that expressions can use. */
public interface Constant {

	String getName();

	ExpressionType getType();
}
