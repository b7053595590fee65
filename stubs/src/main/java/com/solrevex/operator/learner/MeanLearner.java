/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.learner;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

/**
 * The least of the host's learners: learns the mean of the training set's label; its model
 * predicts that mean for every example.
 */
public class MeanLearner extends Operator {

	private final InputPort trainingSet = getInputPorts().createPort("training set");
	private final OutputPort model = getOutputPorts().createPort("model");

	public MeanLearner(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet set = trainingSet.getData(ExampleSet.class);
		Attribute label = set.getAttributes().getLabel();
		if (label == null) {
			throw new UserError(this, "learner.no_label");
		}
		double sum = 0;
		int count = 0;
		for (Example example : set) {
			if (!Double.isNaN(example.getValue(label))) {
				sum += example.getValue(label);
				count++;
			}
		}
		model.deliver(new MeanModel(label.getName(), sum / count));
	}

	/** Predicts the mean of the label as the special attribute "prediction". */
	public static class MeanModel extends ResultObjectAdapter implements Model {

		private static final long serialVersionUID = 1L;

		private final String label;
		private final double mean;

		MeanModel(String label, double mean) {
			this.label = label;
			this.mean = mean;
		}

		@Override
		public ExampleSet apply(ExampleSet exampleSet) {
			ExampleSet applied = (ExampleSet) exampleSet.copy();
			Attribute prediction = AttributeFactory.createAttribute("prediction(" + label + ")", Ontology.REAL);
			applied.getExampleTable().addAttribute(prediction);
			applied.getAttributes().setSpecialAttribute(prediction, Attributes.PREDICTION_NAME);
			for (Example example : applied) {
				example.setValue(prediction, mean);
			}
			return applied;
		}

		@Override
		public String toString() {
			return "Mean of " + label + ": " + mean;
		}
	}
}
