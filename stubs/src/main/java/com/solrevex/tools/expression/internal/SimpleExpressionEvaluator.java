/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression.internal;

import com.solrevex.tools.expression.DoubleCallable;
import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionType;

import java.util.concurrent.Callable;

/** An evaluator computing its value by a callable. */
public class SimpleExpressionEvaluator implements ExpressionEvaluator {

	private final ExpressionType type;
	private final boolean constant;
	private final Callable<String> stringFunction;
	private final DoubleCallable doubleFunction;

	public SimpleExpressionEvaluator(Callable<String> stringFunction, ExpressionType type, boolean isConstant) {
		this(type, isConstant, stringFunction, null);
	}

	public SimpleExpressionEvaluator(DoubleCallable doubleFunction, ExpressionType type, boolean isConstant) {
		this(type, isConstant, null, doubleFunction);
	}

	/** An evaluator of a value that is both a text and a number. */
	public SimpleExpressionEvaluator(ExpressionType type, boolean isConstant, Callable<String> stringFunction,
			DoubleCallable doubleFunction) {
		this.type = type;
		this.constant = isConstant;
		this.stringFunction = stringFunction;
		this.doubleFunction = doubleFunction;
	}

	@Override
	public ExpressionType getType() {
		return type;
	}

	@Override
	public boolean isConstant() {
		return constant;
	}

	@Override
	public Callable<String> getStringFunction() {
		return stringFunction;
	}

	@Override
	public DoubleCallable getDoubleFunction() {
		return doubleFunction;
	}
}
