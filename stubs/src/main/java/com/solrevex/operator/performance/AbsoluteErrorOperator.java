/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.performance;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * The least of the host's performance evaluations: applies the model to the test set and delivers
 * the mean absolute error of its predictions against the label ("absolute_error", minimized).
 */
public class AbsoluteErrorOperator extends Operator {

	private final InputPort model = getInputPorts().createPort("model");
	private final InputPort testSet = getInputPorts().createPort("test set");
	private final OutputPort performance = getOutputPorts().createPort("performance");

	public AbsoluteErrorOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet applied = model.getData(Model.class).apply(testSet.getData(ExampleSet.class));
		Attribute label = applied.getAttributes().getLabel();
		Attribute prediction = applied.getAttributes().getSpecial(Attributes.PREDICTION_NAME);
		if (label == null) {
			throw new UserError(this, "learner.no_label");
		}
		double error = 0;
		int count = 0;
		for (Example example : applied) {
			double difference = Math.abs(example.getValue(label) - example.getValue(prediction));
			if (!Double.isNaN(difference)) {
				error += difference;
				count++;
			}
		}
		PerformanceVector vector = new PerformanceVector();
		vector.addCriterion(new PerformanceCriterion("absolute_error", error / count, true));
		performance.deliver(vector);
	}
}
