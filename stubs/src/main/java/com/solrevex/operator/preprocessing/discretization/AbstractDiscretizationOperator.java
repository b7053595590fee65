/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing.discretization;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.PreprocessingModel;
import com.solrevex.operator.tools.AttributeSubsetSelector;
import com.solrevex.parameter.ParameterType;

import java.util.List;

/**
 * Learns a discretization from the selected attributes of an example set and applies it: the
 * discretized set, the original set and the model come out.
 */
public abstract class AbstractDiscretizationOperator extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");
	private final OutputPort modelOutput = getOutputPorts().createPort("preprocessing model");
	private final AttributeSubsetSelector attributeSelector = new AttributeSubsetSelector(this, exampleSetInput);

	public AbstractDiscretizationOperator(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, originalOutput);
		getTransformer().addGenerationRule(modelOutput, getPreprocessingModelClass());
	}

	/** @return the model learnt from the example set, which holds the selected attributes only */
	public abstract PreprocessingModel createPreprocessingModel(ExampleSet exampleSet) throws OperatorException;

	public abstract Class<? extends PreprocessingModel> getPreprocessingModelClass();

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		PreprocessingModel model = createPreprocessingModel(attributeSelector.getSubset(exampleSet, false));
		originalOutput.deliver(exampleSet);
		exampleSetOutput.deliver(model.apply(exampleSet));
		modelOutput.deliver(model);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.addAll(attributeSelector.getParameterTypes());
		return types;
	}
}
