/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression.internal.function;

import com.solrevex.tools.expression.ExpressionType;
import com.solrevex.tools.expression.Function;

/** A function of a fixed number of arguments, named by its key. */
public abstract class AbstractFunction implements Function {

	private final String functionName;
	private final int numberOfArgumentsToCheck;
	private final int returnType;

	public AbstractFunction(String i18nKey, int numberOfArgumentsToCheck, int returnType) {
		this.functionName = i18nKey.substring(i18nKey.lastIndexOf('.') + 1);
		this.numberOfArgumentsToCheck = numberOfArgumentsToCheck;
		this.returnType = returnType;
	}

	@Override
	public String getFunctionName() {
		return functionName;
	}

	public int getNumberOfArgumentsToCheck() {
		return numberOfArgumentsToCheck;
	}

	public int getReturnType() {
		return returnType;
	}

	protected abstract ExpressionType computeType(ExpressionType... inputTypes);
}
