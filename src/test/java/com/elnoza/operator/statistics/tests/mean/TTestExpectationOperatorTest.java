/*
 * Tests the one-sample t-test operator, which compares each attribute's mean with an expected
 * mean. The expected mean comes either from a parameter list or from a reference example set.
 * Expected statistics and p-values come from Apache Commons Math on the same arrays, and one-sided
 * results are checked as half the two-sided p-value.
 */
package com.elnoza.operator.statistics.tests.mean;

import static com.elnoza.operator.statistics.StatisticsProcess.list;
import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.ExampleSet;

import java.nio.file.Path;

import org.apache.commons.math3.stat.inference.TestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TTestExpectationOperatorTest {

	/**
	 * X and Y repeat DATA's columns; their means are 5.5 and 2.
	 */
	private static final double[] X = { 4, 5, 6, 5, 7, 6 };
	private static final double[] Y = { 1, 3, 2, 2, 1, 3 };
	private static final String DATA = csv("x,y", "4,1", "5,3", "6,2", "5,2", "7,1", "6,3");

	@TempDir
	Path folder;

	@Test
	void testsTheMeansGivenByTheParameterList() throws Exception {
		// The list pairs each attribute name with its expected mean, giving one row per listed
		// attribute in list order.
		String process = process(TTestExpectationOperator.class, list("expected_means", "x", "5", "y", "2.5"), "input 1>example set input",
				"statistics>result 1");
		ExampleSet statistics = (ExampleSet) run(folder, process, DATA).getElementAt(0);

		assertEquals(2, statistics.size());
		assertEquals(5.5, value(statistics, 0, "mean"), 1e-12);
		assertEquals(TestUtils.t(5, X), value(statistics, 0, "t_statistic"), 1e-12);
		assertEquals(TestUtils.tTest(5, X), value(statistics, 0, "p_value"), 1e-12);
		assertEquals("y", text(statistics, 1, "attribute"));
		assertEquals(TestUtils.tTest(2.5, Y), value(statistics, 1, "p_value"), 1e-12);
	}

	@Test
	void testsTheMeansGivenByAReferenceSetOneSided() throws Exception {
		// Here the expected means come from the reference set: the name column holds attribute
		// names and the mean column their expected means. Only y is listed there, so only y is
		// tested.
		String process = process(TTestExpectationOperator.class,
				parameter("attribute_name_attribute", "name") + parameter("mean_attribute", "mean") + parameter("one_sided_test", true),
				"input 1>example set input", "input 2>reference set input", "statistics>result 1");
		ExampleSet statistics = (ExampleSet) run(folder, process, DATA, csv("name,mean", "y,3")).getElementAt(0);

		assertEquals(1, statistics.size());
		assertEquals(3, value(statistics, 0, "mean_expected"), 1e-12);
		// The one-sided p-value is half the two-sided one. Rejection at the default level matches
		// a two-sided p-value below 0.1.
		assertEquals(TestUtils.tTest(3, Y) / 2, value(statistics, 0, "p_value"), 1e-12);
		assertEquals(String.valueOf(TestUtils.tTest(3, Y) < 0.1), text(statistics, 0, "null_hypothesis_rejected"));
	}

	@Test
	void decidesOneSidedAtALevelAboveAQuarter() throws Exception {
		// For x against 5, t ≈ 1.17 on 5 degrees of freedom, so the two-sided p-value is about 0.3
		// and the one-sided about 0.15.
		String process = process(TTestExpectationOperator.class,
				list("expected_means", "x", "5") + parameter("one_sided_test", true) + parameter("confidence_level", 0.3),
				"input 1>example set input", "statistics>result 1");
		ExampleSet statistics = (ExampleSet) run(folder, process, DATA).getElementAt(0);

		// the two-sided p-value, about 0.3, is below the doubled level 0.6
		assertEquals(TestUtils.tTest(5, X) / 2, value(statistics, 0, "p_value"), 1e-12);
		assertEquals("true", text(statistics, 0, "null_hypothesis_rejected"));
	}
}
