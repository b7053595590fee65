/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.AbstractExampleSetProcessing;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.error.AttributeNotFoundError;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.expression.ExpressionEvaluator;
import com.solrevex.tools.expression.ExpressionRegistry;
import com.solrevex.tools.expression.ExpressionType;
import com.solrevex.tools.expression.Function;
import com.solrevex.tools.expression.internal.SimpleExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generate Attributes, the least of it: each entry of the list names a new attribute and its
 * expression, one call of a registered function by name on attribute names and constants (numbers
 * or quoted texts), e.g. {@code bcrypt(password, 10)}, evaluated for each example. A function giving
 * text makes a nominal attribute, any other a numerical one.
 */
public class GenerateAttributesOperator extends AbstractExampleSetProcessing {

	public static final String PARAMETER_FUNCTION_DESCRIPTIONS = "function_descriptions";

	private static final Pattern CALL = Pattern.compile("\\s*(\\w+)\\s*\\((.*)\\)\\s*");
	private static final Pattern ARGUMENT = Pattern.compile("\"[^\"]*\"|'[^']*'|[^,\\s]([^,]*[^,\\s])?");

	/** The example the evaluators of attribute arguments read. */
	private Example current;

	public GenerateAttributesOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public ExampleSet apply(ExampleSet exampleSet) throws OperatorException {
		for (String[] entry : getParameterList(PARAMETER_FUNCTION_DESCRIPTIONS)) {
			Matcher call = CALL.matcher(entry[1]);
			Function function = call.matches() ? ExpressionRegistry.INSTANCE.getFunction(call.group(1)) : null;
			if (function == null) {
				throw new UserError(this, "generate_attributes.unknown_function", entry[1]);
			}
			List<ExpressionEvaluator> arguments = new ArrayList<>();
			Matcher argument = ARGUMENT.matcher(call.group(2));
			while (argument.find()) {
				arguments.add(evaluator(exampleSet, argument.group()));
			}
			try {
				ExpressionEvaluator result = function.compute(arguments.toArray(new ExpressionEvaluator[0]));
				boolean text = result.getType() == ExpressionType.STRING;
				Attribute generated = AttributeFactory.createAttribute(entry[0], text ? Ontology.POLYNOMINAL : Ontology.REAL);
				exampleSet.getExampleTable().addAttribute(generated);
				exampleSet.getAttributes().addRegular(generated);
				for (Example example : exampleSet) {
					current = example;
					if (text) {
						example.setValue(generated, result.getStringFunction().call());
					} else {
						example.setValue(generated, result.getDoubleFunction().call());
					}
				}
			} catch (Exception e) {
				throw new UserError(this, e, "generate_attributes.expression_failed", entry[1], e.getMessage());
			}
		}
		return exampleSet;
	}

	/** @return the evaluator of a quoted text, a number or an attribute of the current example */
	private ExpressionEvaluator evaluator(ExampleSet exampleSet, String argument) throws UserError {
		if (argument.length() > 1 && (argument.startsWith("\"") || argument.startsWith("'"))) {
			String value = argument.substring(1, argument.length() - 1);
			return new SimpleExpressionEvaluator(ExpressionType.STRING, true, () -> value, () -> Double.NaN);
		}
		try {
			double value = Double.parseDouble(argument);
			return new SimpleExpressionEvaluator(ExpressionType.DOUBLE, true, () -> argument, () -> value);
		} catch (NumberFormatException e) {
			// not a number: an attribute
		}
		Attribute attribute = exampleSet.getAttributes().get(argument);
		if (attribute == null) {
			throw new AttributeNotFoundError(this, PARAMETER_FUNCTION_DESCRIPTIONS, argument);
		}
		return new SimpleExpressionEvaluator(attribute.isNominal() ? ExpressionType.STRING : ExpressionType.DOUBLE, false,
				() -> current.getValueAsString(attribute), () -> current.getValue(attribute));
	}

	@Override
	protected MetaData modifyMetaData(ExampleSetMetaData metaData) {
		// Returned unchanged in this stub, so the generated attributes never appear in the meta
		// data before the run; the host adds an attribute entry for each list entry.
		return metaData;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeList(PARAMETER_FUNCTION_DESCRIPTIONS, "The name of each new attribute and its expression.",
				new ParameterTypeString("attribute_name", "The name of the new attribute."),
				new ParameterTypeString("function_expressions", "One call of a function on attributes and constants."), false));
		return types;
	}
}
