/*
 * Runs a validation as two subprocesses. The training subprocess receives a training set and any
 * extra inputs and must return a model and optional result objects. The testing subprocess
 * receives that model, a test set and those result objects, and returns a performance vector and
 * an optional test result set. Subclasses call train and test for each split and collect the
 * ValidationResult objects. processResults then puts the final model, the averaged performance and
 * the merged test sets on the outer ports, and fills the arrays that the registered logging values
 * read.
 */
package com.elnoza.operator.validation;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.OneToManyExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.elnoza.tools.ExampleSetAppender;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ValueDouble;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

import java.util.LinkedList;
import java.util.List;

/**
 * This class can be used to create custom validation schemes of samples. Validation operators
 * separate its inputs into multiple sets for training and testing and collect performance
 * statistics and models produced by the contained operator chain. These values are then used to
 * produce a aggregated performance and a final model that might have been created using the
 * entirety of the data.
 *
 */
public abstract class ValidationOperator extends ParallelOperatorChain {

	/**
	 * Result from a run through a train-OperatorChain and optional a test-OperatorChain.
	 *
	 */
	protected static class ValidationResult {

		/**
		 * If this was trained only performance and test sets are not set, otherwise there is a
		 * {@link Model} and {@link IOObject}s set as a result from the train-OperatorChain.
		 */
		protected PerformanceVector performance;
		/**
		 * Result objects from the training subprocess, set only by the model constructor and
		 * unwrapped later in processResults.
		 */
		protected List<IOObject> results;
		protected Model model;
		protected ExampleSet testSet;

		public ValidationResult(Model model, List<IOObject> results) {
			this.results = results;
			this.model = model;
		}

		/**
		 * Outcome of a test run; model stays null, so isFinalResult reports false and
		 * processResults folds it into the averages.
		 */
		public ValidationResult(PerformanceVector performance, ExampleSet testSet) {
			this.performance = performance;
			this.testSet = testSet;
		}

		public boolean isFinalResult() {
			return model != null;
		}
	}

	/**
	 * Mirrors each extra outer input port onto an inner source of the training subprocess, so
	 * arbitrary objects can be fed in next to the training set.
	 */
	protected OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(), getSubprocess(0).getInnerSources()).startAndReturn();
	/**
	 * Fans each training result port out to two places, the testing subprocess's inner sources and
	 * the outer output ports, so one object can reach both.
	 */
	protected OneToManyExtender resultExtender = new OneToManyExtender("result", getSubprocess(0).getInnerSinks(), new OutputPorts[] { getSubprocess(1).getInnerSources(), getOutputPorts() }).startAndReturn();

	protected InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);

	protected InputPort modelInnerInput = getSubprocess(0).getInnerSinks().createPort("model", Model.class);
	protected OutputPort trainingSetInnerOutput = getSubprocess(0).getInnerSources().createPort("training set");

	protected OutputPort modelInnerOutput = getSubprocess(1).getInnerSources().createPort("model");
	protected OutputPort testSetInnerOutput = getSubprocess(1).getInnerSources().createPort("test set");
	protected InputPort testResultSetInnerInput = getSubprocess(1).getInnerSinks().createPort("test set results");
	protected InputPort performanceInnerInput = getSubprocess(1).getInnerSinks().createPort("performance", PerformanceVector.class);

	protected OutputPort exampleSetOutput = getOutputPorts().createPort("example set");
	protected OutputPort testResultSetOutput = getOutputPorts().createPort("test result set");
	protected OutputPort modelOutput = getOutputPorts().createPort("model");
	protected OutputPort performanceOutput = getOutputPorts().createPort("performance");

	/**
	 * Slot 0 holds the main criterion and slots 1 to 3 hold the first three criteria by position;
	 * they stay 0 until rememberLoggingValues runs.
	 */
	private final double[] loggingValuesPerformance = new double[4];
	private final double[] loggingValuesStandardDeviation = new double[4];

	public ValidationOperator(OperatorDescription description) {
		super(description, "Training", "Testing");

		// Each logged value reads the shared array when it is queried, so it shows whatever the
		// latest processResults call stored.
		addValue(new ValueDouble("performance main criterion", "The micro average of the main criterion of the performance vector delivered by the testing subprocess. Available only after the entire Operator is executed completely.") {

			@Override
			public double getDoubleValue() {
				return loggingValuesPerformance[0];
			}
		});
		// supportsStandardDeviation runs during construction, before subclass fields are
		// initialized, so an override must not depend on them.
		if (supportsStandardDeviation()) {
			addValue(new ValueDouble("std deviation main criterion", "The standard deviation over all folds of the main criterion of the performance vector delivered by the testing subprocess. Available only after the entire Operator is executed completely.") {

				@Override
				public double getDoubleValue() {
					return loggingValuesStandardDeviation[0];
				}
			});
		}
		for (int i = 1; i < 4; i++) {
			// The loop variable is copied into a final local because the anonymous classes below
			// can only capture effectively final variables.
			final int index = i;
			addValue(new ValueDouble("performance " + i, "The micro average of the " + i
					+ ". main criterion of the performance vector delivered by the testing subprocess. Available only after the entire Operator is executed completely.") {

						@Override
						public double getDoubleValue() {
							return loggingValuesPerformance[index];
						}
					});
			if (supportsStandardDeviation()) {
				addValue(new ValueDouble("std deviation " + i, "The standard deviation over all folds of the " + i
						+ ". criterion of the performance vector delivered by the testing subprocess. Available only after the entire Operator is executed completely.") {

							@Override
							public double getDoubleValue() {
								return loggingValuesStandardDeviation[index];
							}
						});
			}
		}

		// The example set metadata is used for both the training set and the test set. The model
		// metadata reaches the testing side only after the training subprocess rule has run, which
		// is why the rules are added in this order.
		getTransformer().addPassThroughRule(exampleSetInput, trainingSetInnerOutput);

		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addPassThroughRule(modelInnerInput, modelInnerOutput);
		getTransformer().addPassThroughRule(exampleSetInput, testSetInnerOutput);

		getTransformer().addRule(resultExtender.makePassThroughRule());
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(1)));
		getTransformer().addPassThroughRule(modelInnerInput, modelOutput);
		getTransformer().addPassThroughRule(performanceInnerInput, performanceOutput);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addPassThroughRule(testResultSetInnerInput, testResultSetOutput);
		// The precondition is not mandatory, so a testing subprocess that leaves the test result
		// set port unconnected is still valid.
		testResultSetInnerInput.addPrecondition(new SimplePrecondition(testResultSetInnerInput, new ExampleSetMetaData()) {

			@Override
			protected boolean isMandatory() {
				return false;
			}
		});
	}

	/**
	 * Delivery must happen before execute, because the subprocess reads its inner sources while it
	 * runs; the model and result objects are read from the inner sinks afterwards.
	 */
	protected ValidationResult train(ExampleSet trainSet, List<IOObject> arbitraryInputObjects) throws OperatorException {
		// prepare input for training run
		trainingSetInnerOutput.deliver(trainSet);
		inputExtender.deliver(arbitraryInputObjects);

		// execute train operators
		getSubprocess(0).execute();

		// grab results
		return new ValidationResult(modelInnerInput.getData(Model.class), resultExtender.getDataOrNull(IOObject.class));
	}

	/**
	 * The model and resultObjects are usually taken from an earlier train call and are passed on
	 * unchanged to the testing subprocess.
	 */
	protected ValidationResult test(ExampleSet testSet, Model model, List<IOObject> resultObjects) throws OperatorException {
		// prepare input for test run
		testSetInnerOutput.deliver(testSet);
		modelInnerOutput.deliver(model);
		resultExtender.deliver(resultObjects);

		// execute test operators
		getSubprocess(1).execute();

		// A copy is stored, so later runs of the testing subprocess cannot change a performance
		// vector that has already been collected.
		PerformanceVector performanceVector = performanceInnerInput.getData(PerformanceVector.class);
		if (performanceVector != null) {
			try {
				performanceVector = (PerformanceVector) performanceVector.clone();
			} catch (CloneNotSupportedException e) {
				// ignored - can't happen
			}
		}

		return new ValidationResult(performanceVector, testResultSetInnerInput.getDataOrNull(ExampleSet.class));

	}

	/**
	 * For example, two test results with accuracy 0.8 and 0.6 plus one final result give a
	 * delivered performance built from 0.8 and averaged with 0.6, and the final model goes to the
	 * model port. The position of the final result in the list does not matter.
	 */
	protected void processResults(ExampleSet set, List<ValidationResult> results) throws OperatorException {
		PerformanceVector performanceResult = null;
		List<ExampleSet> resultSets = new LinkedList<>();

		for (ValidationResult result : results) {
			if (result.isFinalResult()) {
				modelOutput.deliver(result.model);
				List<IOObject> finalResults = new LinkedList<>();
				for (IOObject object : result.results) {
					// Delegating models are replaced by their parent, so the outer ports get the
					// underlying object instead of the wrapper.
					if (object instanceof DelegatingModel) {
						finalResults.add(((DelegatingModel) object).getParent());
					} else {
						finalResults.add(object);
					}
				}
				resultExtender.deliver(finalResults);
			} else {
				// The first non-null performance is cloned to become the accumulator, and each
				// later one is averaged into it. This keeps the first test result's own vector
				// unchanged.
				if (performanceResult == null) {
					if (result.performance != null) {
						try {
							performanceResult = (PerformanceVector) result.performance.clone();
						} catch (CloneNotSupportedException e) {
							// ignore, can't happen
							performanceResult = result.performance;
						}
					}
				} else {
					performanceResult.buildAverages(result.performance);
				}

				if (result.testSet != null) {
					resultSets.add(result.testSet);
				}
			}
		}

		// The test sets are merged only when both the inner and the outer port are connected, so
		// no merge is done when nothing consumes the result.
		if (testResultSetOutput.isConnected() && testResultSetInnerInput.isConnected()) {
			testResultSetOutput.deliver(ExampleSetAppender.merge(resultSets, this));
		}
		exampleSetOutput.deliver(set);
		performanceOutput.deliver(performanceResult);
		// With no performance at all, the logged values keep whatever they held before.
		if (performanceResult != null) {
			rememberLoggingValues(performanceResult);
		}
	}

	/**
	 * For a vector with two criteria, slots 1 and 2 are overwritten, and slot 3 keeps its earlier
	 * value.
	 */
	protected void rememberLoggingValues(PerformanceVector vector) {
		if (vector.getMainCriterion() != null) {
			loggingValuesPerformance[0] = vector.getMainCriterion().getMikroAverage();
			loggingValuesStandardDeviation[0] = vector.getMainCriterion().getStandardDeviation();
		}
		for (int i = 0; i < 3; i++) {
			if (vector.getSize() > i) {
				loggingValuesPerformance[i + 1] = vector.getCriterion(i).getMikroAverage();
				loggingValuesStandardDeviation[i + 1] = vector.getCriterion(i).getStandardDeviation();
			}
		}
	}

	/**
	 * A subclass can return false so that the standard deviation values are never registered.
	 */
	protected boolean supportsStandardDeviation() {
		return true;
	}
}
