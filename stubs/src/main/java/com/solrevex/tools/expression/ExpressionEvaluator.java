/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

import java.util.concurrent.Callable;

/** Evaluates (part of) an expression to a value of its type. */
public interface ExpressionEvaluator {

	ExpressionType getType();

	boolean isConstant();

	Callable<String> getStringFunction();

	DoubleCallable getDoubleFunction();
}
