/*
 * Registers an expression function that hashes a text with bcrypt: the first argument is the text
 * and the second is the cost factor, and the result is always a string.
 */
package com.elnoza.tools.expressions;

import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionParsingException;
import com.solrevex.tools.expression.ExpressionType;
import com.solrevex.tools.expression.internal.SimpleExpressionEvaluator;
import com.solrevex.tools.expression.internal.function.AbstractFunction;

import java.util.concurrent.Callable;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class BcryptPasswordHashFunction extends AbstractFunction {

	public BcryptPasswordHashFunction() {
		super("text_transformation.bcrypt", 2, 7);
	}

	@Override
	public ExpressionEvaluator compute(final ExpressionEvaluator... inputEvaluators) throws ExpressionParsingException {

		return new SimpleExpressionEvaluator(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// The numeric argument is cut to an int and used as the bcrypt log rounds, which
				// Spring's encoder accepts only from 4 to 31. A fresh random salt is drawn on
				// every call, so the same text gives a different hash each time.
				BCryptPasswordEncoder encoder = new BCryptPasswordEncoder((int) inputEvaluators[1].getDoubleFunction().call());
				return encoder.encode(inputEvaluators[0].getStringFunction().call());
			}
		}, ExpressionType.STRING, false);
	}

	@Override
	protected ExpressionType computeType(ExpressionType... parameters) {
		return ExpressionType.STRING;
	}

}
