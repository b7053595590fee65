/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

/** The type of an expression's value. */
public enum ExpressionType {
	STRING, DOUBLE, INTEGER, BOOLEAN, DATE
}
