/*
 * Back-tests a mean-of-label model with the sliding window validation operator and checks its
 * performance, window report and final model. `series` builds a ten-row set in descending time, so
 * the operator has to sort by the timestamp itself. `process` wraps the operator in process XML
 * whose three outputs come back as elements 0, 1 and 2 of the result container. Windows are
 * counted in rows or, with size_type 1, in days. Each window case runs both sequentially and in
 * parallel and must give the same numbers.
 */
package com.elnoza.operator.validation;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.validation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.Ontology;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Back-tests a mean model on sliding windows counted in rows and in time, one after the other and in
 * parallel.
 */
class SlidingWindowValidationOperatorTest {

	/**
	 * Rows go from the last day back to day 0, with t in milliseconds (one day is 86,400,000) and
	 * the label y = day², so y runs 81, 64, …, 0 in row order.
	 */
	private static ExampleSet series(int days) {
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "t", "y" }, new int[] { Ontology.DATE_TIME, Ontology.REAL });
		for (int day = days - 1; day >= 0; day--) {
			creator.setValue("t", day * 86_400_000d);
			creator.setValue("y", day * day);
			creator.commit();
		}
		ExampleSet set = creator.finish();
		// The label role makes y the value the mean model predicts and the performance measures.
		set.getAttributes().setSpecialAttribute(set.getAttributes().get("y"), Attributes.LABEL_NAME);
		return set;
	}

	private static IOContainer validate(String parameters, ExampleSet set) throws Exception {
		return runOn(process(parameters), set);
	}

	/**
	 * The performance port maps to result 1, reporting to result 2 and model to result 3, which is
	 * why the tests read elements 0, 1 and 2.
	 */
	private static String process(String parameters) {
		return "<process>" + validation(parameters) + connect("", "input 1", "swv", "example set") + connect("swv", "performance", "", "result 1")
				+ connect("swv", "reporting", "", "result 2") + connect("swv", "model", "", "result 3") + "</process>";
	}

	@Test
	void validatesOnWindowsOfRows() throws Exception {
		// Both modes must yield identical performance, report and model, so one set of expected
		// values serves the two passes.
		for (boolean parallel : new boolean[] { false, true }) {
			IOContainer results = validate(param("enable_parallel_execution", parallel) + param("train_window_width_examples", 4)
					+ param("test_window_width_examples", 2), series(10));
			PerformanceVector performance = (PerformanceVector) results.getElementAt(0);
			// sorted by time: y = 0, 1, 4, …, 81; windows train rows 1-4, 3-6, 5-8 and test the two rows after
			double[] errors = { (16 - 3.5 + 25 - 3.5) / 2, (36 - 13.5 + 49 - 13.5) / 2, (64 - 31.5 + 81 - 31.5) / 2 };
			// Each window tests two rows, so the micro average over all six errors equals the mean
			// of the three window averages: (17 + 29 + 41) / 3 = 29.
			assertEquals((errors[0] + errors[1] + errors[2]) / 3, performance.getCriterion("absolute_error").getMikroAverage(), 1e-9);
			ExampleSet report = (ExampleSet) results.getElementAt(1);
			// The report numbers rows from 1. A fourth window (train 7-10) would need test rows
			// 11-12, which do not exist, so only three windows appear.
			assertEquals(List.of("1", "3", "5"), column(report, "TrainWindowStart"));
			assertEquals(List.of("5", "7", "9"), column(report, "TestWindowStart"));
			assertEquals(List.of("6", "8", "10"), column(report, "TestWindowEnd"));
			// The returned model is trained on all ten rows: 0 + 1 + 4 + … + 81 = 285, giving a
			// mean of 28.5.
			assertEquals("Mean of y: " + 285 / 10d, results.getElementAt(2).toString());
		}
	}

	@TempDir
	Path folder;

	@Test
	void validatesOnWindowsOfTime() throws Exception {
		for (boolean parallel : new boolean[] { false, true }) {
			// a CSV of days (read as a date attribute) and the label y = day², from the last day back
			IOContainer results = run(folder, process(param("enable_parallel_execution", parallel) + param("size_type", 1)
					+ param("train_window_width_time", "3.days") + param("test_window_width_time", "2.days") + param("min_examples_train", 3)),
					csv("t,y:label", "1970-01-10,81", "1970-01-09,64", "1970-01-08,49", "1970-01-07,36", "1970-01-06,25", "1970-01-05,16",
							"1970-01-04,9", "1970-01-03,4", "1970-01-02,1", "1970-01-01,0"));
			ExampleSet report = (ExampleSet) results.getElementAt(1);
			// Every window trains on three days and tests on two, and only three windows are
			// reported.
			assertEquals(List.of("3", "3", "3"), column(report, "TrainExamples"));
			assertEquals(List.of("2", "2", "2"), column(report, "TestExamples"));
			PerformanceVector performance = (PerformanceVector) results.getElementAt(0);
			// windows train days 0-2, 2-4, 4-6 and test the two days after: errors 65/6, 125/6, 185/6
			assertEquals(125 / 6d, performance.getCriterion("absolute_error").getMikroAverage(), 1e-9);
		}
	}

	@Test
	void trainsOnlyOnTheRowsOfItsWindowWhateverTheStep() throws Exception {
		// train 2 rows, test 3 and the step of the test width: train rows 1-2 and 4-5, test 3-5 and 6-8
		IOContainer rows = validate(param("train_window_width_examples", 2) + param("test_window_width_examples", 3), series(10));
		// Row trace: train {0, 1} has mean 0.5 and tests 4, 9, 16. Train {9, 16} has mean 12.5 and
		// tests 25, 36, 49. The second window trains on rows 4-5 only, not on row 3 left over by
		// the step.
		double rowErrors = (3.5 + 8.5 + 15.5) + (25 - 12.5 + 36 - 12.5 + 49 - 12.5);
		assertEquals(rowErrors / 6, ((PerformanceVector) rows.getElementAt(0)).getCriterion("absolute_error").getMikroAverage(), 1e-9);
		// train 2 days, test 1 and a step of 3: train days 0-1, 3-4 and 6-7, test the day after
		IOContainer time = validate(param("size_type", 1) + param("train_window_width_time", "2.days") + param("test_window_width_time", "1.days")
				+ param("step_size_time", "3.days"), series(10));
		// Day trace with step 3: train days 0-1 (mean 0.5) and test day 2 (4); train days 3-4
		// (mean 12.5) and test day 5 (25); train days 6-7 (mean 42.5) and test day 8 (64).
		assertEquals(List.of("2", "2", "2"), column((ExampleSet) time.getElementAt(1), "TrainExamples"));
		assertEquals(List.of("1", "1", "1"), column((ExampleSet) time.getElementAt(1), "TestExamples"));
		// The three single-row errors are 3.5, 12.5 and 21.5.
		assertEquals((3.5 + 12.5 + 21.5) / 3, ((PerformanceVector) time.getElementAt(0)).getCriterion("absolute_error").getMikroAverage(), 1e-9);
	}

	@Test
	void needsEnoughRowsAndATimestamp() {
		// Eight training rows plus three test rows need 11 rows, one more than the ten supplied,
		// so not even one window fits.
		UserError tooFew = assertThrows(UserError.class, () -> validate(param("train_window_width_examples", 8)
				+ param("test_window_width_examples", 3), series(10)));
		assertEquals("110", tooFew.getErrorIdentifier());
		// An empty timestamp_attribute setting is rejected with its own error id.
		UserError noTimestamp = assertThrows(UserError.class, () -> validate(param("timestamp_attribute", ""), series(10)));
		assertEquals("toolkit.attribute_empty", noTimestamp.getErrorIdentifier());
	}
}
