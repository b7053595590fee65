/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.example.AttributeRole;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of operators that take an example set, change it and deliver it, with the unchanged input
 * as "original". The change is made on a copy unless the input is given up.
 */
public abstract class AbstractExampleSetProcessing extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");
	private final OutputPort originalOutput = getOutputPorts().createPort("original");

	public AbstractExampleSetProcessing(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet input = exampleSetInput.getData(ExampleSet.class);
		ExampleSet copy = (ExampleSet) input.copy();
		// the copy gets attributes of its own, so renaming them leaves the input unchanged
		List<AttributeRole> roles = new ArrayList<>();
		copy.getAttributes().allAttributeRoles().forEachRemaining(roles::add);
		for (AttributeRole role : roles) {
			copy.getAttributes().remove(role);
		}
		for (AttributeRole role : roles) {
			copy.getAttributes().add(new AttributeRole(role.getAttribute().clone(), role.getSpecialName()));
		}
		exampleSetOutput.deliver(apply(copy));
		originalOutput.deliver(input);
	}

	/** @return the changed example set */
	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	/** @return the meta data of the result */
	protected abstract MetaData modifyMetaData(ExampleSetMetaData metaData) throws UndefinedParameterError;

	/** @return whether the operator changes the values of the data */
	public boolean writesIntoExistingData() {
		return true;
	}

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}
}
