/*
 * Compares three two-sample rank and distribution test operators with the Apache Commons Math
 * results on the same samples. The run helper feeds the same two seven-value sets to ports a and b
 * and returns the statistics table. Its first row holds the statistic and p-value for v.
 */
package com.elnoza.operator.statistics.tests.mean;

import static com.elnoza.operator.statistics.StatisticsProcess.list;
import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.ExampleSet;

import java.nio.file.Path;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.apache.commons.math3.stat.inference.MannWhitneyUTest;
import org.apache.commons.math3.stat.inference.WilcoxonSignedRankTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rank and distribution tests of two samples: Kolmogorov-Smirnov, Mann-Whitney U, Wilcoxon. */
class TwoSampleTestsTest {

	/**
	 * A and B repeat CSV_A and CSV_B. No value occurs twice across both, so the pooled ranks have
	 * no ties.
	 */
	private static final double[] A = { 1.5, 2.25, 3.5, 4.75, 5.25, 6.5, 7.75 };
	private static final double[] B = { 3.25, 4.5, 5.75, 6.25, 7.5, 8.75, 9.25 };
	private static final String CSV_A = csv("v", 1.5, 2.25, 3.5, 4.75, 5.25, 6.5, 7.75);
	private static final String CSV_B = csv("v", 3.25, 4.5, 5.75, 6.25, 7.5, 8.75, 9.25);

	@TempDir
	Path folder;

	/**
	 * Every test gets both samples unchanged; only the operator class and its parameters vary.
	 */
	private ExampleSet run(Class<?> operator, String parameters) throws Exception {
		String process = process(operator, parameters, "input 1>example set a input", "input 2>example set b input", "statistics>result 1");
		return (ExampleSet) com.elnoza.test.ProcessRunner.run(folder, process, CSV_A, CSV_B).getElementAt(0);
	}

	@Test
	void kolmogorovSmirnov() throws Exception {
		ExampleSet statistics = run(KolmogorovSmirnovTestOperator.class, "");
		KolmogorovSmirnovTest test = new KolmogorovSmirnovTest();
		assertEquals(test.kolmogorovSmirnovStatistic(A, B), value(statistics, 0, "test_statistic"), 1e-12);
		assertEquals(test.kolmogorovSmirnovTest(A, B), value(statistics, 0, "p_value"), 1e-12);
	}

	@Test
	void mannWhitneyUOneSided() throws Exception {
		ExampleSet statistics = run(MannWhitneyUTestOperator.class, parameter("one_sided_test", true));
		MannWhitneyUTest test = new MannWhitneyUTest();
		assertEquals(test.mannWhitneyU(A, B), value(statistics, 0, "test_statistic"), 1e-12);
		// With one_sided_test set, the p-value is half the library's two-sided one.
		assertEquals(test.mannWhitneyUTest(A, B) / 2, value(statistics, 0, "p_value"), 1e-12);
	}

	@Test
	void wilcoxonSignedRankOfThePairsListed() throws Exception {
		// The list pairs v of set a with v of set b, so the seven values are compared as matched
		// pairs in row order.
		ExampleSet statistics = run(WilcoxonSignedRankTestOperator.class, list("sample_attributes", "v", "v"));
		WilcoxonSignedRankTest test = new WilcoxonSignedRankTest();
		assertEquals(test.wilcoxonSignedRank(A, B), value(statistics, 0, "test_statistic"), 1e-12);
		// false asks the library for the normal approximation rather than the exact p-value, and
		// the operator's result must match it.
		assertEquals(test.wilcoxonSignedRankTest(A, B, false), value(statistics, 0, "p_value"), 1e-12);
	}
}
