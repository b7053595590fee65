/*
 * Provides the base for operators that run a "Training" subprocess and then a "Testing" subprocess
 * on one example set. Two port extenders link the parts. The input extender passes the operator's
 * inputs into the training subprocess. The result extender passes each training result both to the
 * testing subprocess and to the operator's own outputs. Subclasses can return a run's outcome as a
 * RunResult.
 */
package com.elnoza.operator.validation;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.OneToManyExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Model;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.OutputPorts;

import java.util.List;

/**
 * This operator chain is the abstract base class for validation-like operators which divide a given
 * {@link ExampleSet}.
 * 
 */
public abstract class ValidationOperator extends ParallelOperatorChain {

	/**
	 * Simple data object holding a performance vector, a list of IO objects and the test example
	 * set as well as the applied Model.
	 * 
	 */
	protected static class RunResult {

		/**
		 * Holds one run's performance, extra result objects, applied model and test set; the
		 * constructor stores the references given, with no checks for null.
		 */
		protected PerformanceVector performance;

		protected List<IOObject> results;

		protected Model model;

		protected ExampleSet testSet;

		public RunResult(final PerformanceVector performance, final List<IOObject> results,
				final Model model, final ExampleSet testSet) {
			this.performance = performance;
			this.results = results;
			this.model = model;
			this.testSet = testSet;
		}
	}

	/**
	 * Field initializers run after super(...) has created both subprocesses, so getSubprocess(0)
	 * and getSubprocess(1) already exist here.
	 */
	protected OneToOneExtender inputExtender = new OneToOneExtender("input", getInputPorts(),
			getSubprocess(0).getInnerSources());

	/**
	 * Each inner sink of the training subprocess is mirrored to two targets: the testing
	 * subprocess's inner sources and the operator's outputs.
	 */
	protected OneToManyExtender resultExtender = new OneToManyExtender("result", getSubprocess(0)
			.getInnerSinks(), new OutputPorts[] { getSubprocess(1).getInnerSources(), getOutputPorts() });

	public ValidationOperator(final OperatorDescription description) {
		super(description, "Training", "Testing");
		// Both extenders are started only after they are built; start() comes before any port use.
		inputExtender.start();
		resultExtender.start();
	}

}
