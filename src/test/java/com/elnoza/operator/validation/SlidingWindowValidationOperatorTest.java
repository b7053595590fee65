package com.elnoza.operator.validation;

import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Back-tests a mean model on sliding windows counted in rows and in time, one after the other and in
 * parallel.
 */
class SlidingWindowValidationOperatorTest {

	/** Predicts the mean of y. */
	public static class MeanModel extends ResultObjectAdapter implements Model {

		private static final long serialVersionUID = 1L;

		final double mean;

		MeanModel(double mean) {
			this.mean = mean;
		}

		@Override
		public ExampleSet apply(ExampleSet exampleSet) {
			return exampleSet;
		}
	}

	/** Learns the mean of y. */
	public static class MeanLearner extends Operator {

		private final InputPort in = getInputPorts().createPort("training set");
		private final OutputPort out = getOutputPorts().createPort("model");

		public MeanLearner(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			ExampleSet set = in.getData(ExampleSet.class);
			double sum = 0;
			for (Example example : set) {
				sum += example.getValue(set.getAttributes().get("y"));
			}
			out.deliver(new MeanModel(sum / set.size()));
		}
	}

	/** The mean absolute error of the model on the test set, and the test set's size. */
	public static class AbsoluteError extends Operator {

		private final InputPort model = getInputPorts().createPort("model");
		private final InputPort test = getInputPorts().createPort("test set");
		private final OutputPort performance = getOutputPorts().createPort("performance");

		public AbsoluteError(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			double mean = model.getData(MeanModel.class).mean;
			ExampleSet set = test.getData(ExampleSet.class);
			double error = 0;
			for (Example example : set) {
				error += Math.abs(example.getValue(set.getAttributes().get("y")) - mean);
			}
			PerformanceVector vector = new PerformanceVector();
			vector.addCriterion(new PerformanceCriterion("absolute_error", error / set.size(), true));
			vector.addCriterion(new PerformanceCriterion("test_size", set.size(), false));
			performance.deliver(vector);
		}
	}

	private static final String TEST = SlidingWindowValidationOperatorTest.class.getName();

	private static ExampleSet series(int days) {
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "t", "y" }, new int[] { Ontology.DATE_TIME, Ontology.REAL });
		for (int day = days - 1; day >= 0; day--) {
			creator.setValue("t", day * 86_400_000d);
			creator.setValue("y", day * day);
			creator.commit();
		}
		return creator.finish();
	}

	private static IOContainer validate(String parameters, ExampleSet set) throws Exception {
		return runOn("<process>" + op("swv", "validation.SlidingWindowValidationOperator", param("timestamp_attribute", "t") + parameters
				+ "<process>" + op("learn", TEST + "$MeanLearner", "") + connect("", "training set", "learn", "training set")
				+ connect("learn", "model", "", "model") + "</process><process>" + op("error", TEST + "$AbsoluteError", "")
				+ connect("", "model", "error", "model") + connect("", "test set", "error", "test set") + connect("error", "performance", "", "performance")
				+ "</process>") + connect("", "input 1", "swv", "example set") + connect("swv", "performance", "", "result 1")
				+ connect("swv", "reporting", "", "result 2") + connect("swv", "model", "", "result 3") + "</process>", set);
	}

	@Test
	void validatesOnWindowsOfRows() throws Exception {
		for (boolean parallel : new boolean[] { false, true }) {
			IOContainer results = validate(param("enable_parallel_execution", parallel) + param("train_window_width_examples", 4)
					+ param("test_window_width_examples", 2), series(10));
			PerformanceVector performance = (PerformanceVector) results.getElementAt(0);
			// sorted by time: y = 0, 1, 4, …, 81; windows train rows 1-4, 3-6, 5-8 and test the two rows after
			double[] errors = { (16 - 3.5 + 25 - 3.5) / 2, (36 - 13.5 + 49 - 13.5) / 2, (64 - 31.5 + 81 - 31.5) / 2 };
			assertEquals((errors[0] + errors[1] + errors[2]) / 3, performance.getCriterion("absolute_error").getMikroAverage(), 1e-9);
			ExampleSet report = (ExampleSet) results.getElementAt(1);
			assertEquals(List.of("1", "3", "5"), column(report, "TrainWindowStart"));
			assertEquals(List.of("5", "7", "9"), column(report, "TestWindowStart"));
			assertEquals(List.of("6", "8", "10"), column(report, "TestWindowEnd"));
			assertEquals(285 / 10d, ((MeanModel) results.getElementAt(2)).mean, 1e-9);
		}
	}

	@Test
	void validatesOnWindowsOfTime() throws Exception {
		for (boolean parallel : new boolean[] { false, true }) {
			IOContainer results = validate(param("enable_parallel_execution", parallel) + param("size_type", 1)
					+ param("train_window_width_time", "3.days") + param("test_window_width_time", "2.days") + param("min_examples_train", 3),
					series(10));
			ExampleSet report = (ExampleSet) results.getElementAt(1);
			assertEquals(List.of("3", "3", "3"), column(report, "TrainExamples"));
			assertEquals(List.of("2", "2", "2"), column(report, "TestExamples"));
			PerformanceVector performance = (PerformanceVector) results.getElementAt(0);
			assertEquals(2, performance.getCriterion("test_size").getMikroAverage(), 1e-9);
		}
	}

	@Test
	void trainsOnlyOnTheRowsOfItsWindowWhateverTheStep() throws Exception {
		// train 2 rows, test 3 and the step of the test width: train rows 1-2 and 4-5, test 3-5 and 6-8
		IOContainer rows = validate(param("train_window_width_examples", 2) + param("test_window_width_examples", 3), series(10));
		double rowErrors = (3.5 + 8.5 + 15.5) + (25 - 12.5 + 36 - 12.5 + 49 - 12.5);
		assertEquals(rowErrors / 6, ((PerformanceVector) rows.getElementAt(0)).getCriterion("absolute_error").getMikroAverage(), 1e-9);
		// train 2 days, test 1 and a step of 3: train days 0-1, 3-4 and 6-7, test the day after
		IOContainer time = validate(param("size_type", 1) + param("train_window_width_time", "2.days") + param("test_window_width_time", "1.days")
				+ param("step_size_time", "3.days"), series(10));
		assertEquals(List.of("2", "2", "2"), column((ExampleSet) time.getElementAt(1), "TrainExamples"));
		assertEquals(List.of("1", "1", "1"), column((ExampleSet) time.getElementAt(1), "TestExamples"));
		assertEquals((3.5 + 12.5 + 21.5) / 3, ((PerformanceVector) time.getElementAt(0)).getCriterion("absolute_error").getMikroAverage(), 1e-9);
	}

	@Test
	void needsEnoughRowsAndATimestamp() {
		UserError tooFew = assertThrows(UserError.class, () -> validate(param("train_window_width_examples", 8)
				+ param("test_window_width_examples", 3), series(10)));
		assertEquals("110", tooFew.getErrorIdentifier());
		UserError noTimestamp = assertThrows(UserError.class, () -> validate(param("timestamp_attribute", ""), series(10)));
		assertEquals("toolkit.attribute_empty", noTimestamp.getErrorIdentifier());
	}
}
