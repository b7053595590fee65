/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

import java.util.List;

/** A set of functions and constants a plug-in adds to expressions. */
public interface ExpressionParserModule {

	String getKey();

	List<Function> getFunctions();

	List<Constant> getConstants();
}
