/*
 * Checks quantiles, quantile discretization, histograms and cross tables by running
 * single-operator processes over small CSV tables and reading back their statistics tables.
 * Quantile expectations come from Commons Math Percentile with its default estimation on the same
 * values, so the operators must agree with it.
 */
package com.elnoza.operator.statistics.descriptive;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;

import java.nio.file.Path;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Quantiles, quantile discretization, histograms and cross tables. */
class DescriptiveStatisticsTest {

	/**
	 * Same values and row order as DATA; discretization expects one label per row in this order.
	 */
	private static final double[] V = { 3, 8, 1, 6, 2, 7, 5, 4 };
	private static final String DATA = csv("v", 3, 8, 1, 6, 2, 7, 5, 4);

	@TempDir
	Path folder;

	@Test
	void quantiles() throws Exception {
		// Four quantiles give rows quantile 1 to 4 at the 25th, 50th, 75th and 100th percentile.
		String process = process(QuantileOperator.class, parameter("quantiles", 4), "input 1>example set input", "statistics>result 1");
		ExampleSet statistics = (ExampleSet) run(folder, process, DATA).getElementAt(0);

		assertEquals(4, statistics.size());
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, value(statistics, i, "quantile"));
			// The percentile is 25 × (i + 1), so i = 3 asks for 100, which is the maximum, 8.
			assertEquals(new Percentile().evaluate(V, 25 * (i + 1)), value(statistics, i, "value"), 1e-12);
		}
	}

	@Test
	void quantileDiscretization() throws Exception {
		String process = process(QuantileDiscretizationOperator.class, parameter("quantiles", 4), "input 1>example set input",
				"example set output>result 1", "statistics>result 2");
		IOContainer results = run(folder, process, DATA);
		ExampleSet discretized = (ExampleSet) results.getElementAt(0);
		ExampleSet statistics = (ExampleSet) results.getElementAt(1);

		assertEquals(new Percentile().evaluate(V, 25), value(statistics, 0, "value"), 1e-12);
		// quartiles of 1..8 are 2.25, 4.5, 6.75 and 8
		String[] expected = { "Quantile 2", "Quantile 4", "Quantile 1", "Quantile 3", "Quantile 1", "Quantile 4", "Quantile 3", "Quantile 2" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(discretized, i, "v"));
		}
	}

	@Test
	void histogramPlainAndWeighted() throws Exception {
		// w is the weight column. Values span 0 to 10, so 5 bins are 2 wide: [0,2) holds 0 and 1
		// with weights 1+2=3; [2,4) holds 2 with 0.5; [4,6) holds 5; [6,8) is empty; the last bin
		// holds 9 and the maximum 10, weighing 3+1=4.
		String data = csv("v,w:weight", "0,1", "1,2", "2,0.5", "5,1", "9,3", "10,1");
		String plain = process(HistogramOperator.class, parameter("bins", 5), "input 1>example set input", "statistics>result 1");
		ExampleSet counts = (ExampleSet) run(folder, plain, data).getElementAt(0);
		String weighted = process(HistogramOperator.class, parameter("bins", 5) + parameter("use_weight", true), "input 1>example set input",
				"statistics>result 1");
		ExampleSet weights = (ExampleSet) run(folder, weighted, data).getElementAt(0);

		assertEquals(5, counts.size());
		double[] expectedCounts = { 2, 1, 1, 0, 2 };
		double[] expectedWeights = { 3, 0.5, 1, 0, 4 };
		for (int bin = 0; bin < 5; bin++) {
			// Bin b starts at 2 × b, from the minimum 0 and width 2.
			assertEquals(2 * bin, value(counts, bin, "lower_boundary_inclusive"), 1e-12);
			assertEquals(expectedCounts[bin], value(counts, bin, "frequency"), 1e-12);
			assertEquals(expectedWeights[bin], value(weights, bin, "frequency"), 1e-12);
		}
	}

	@Test
	void histogramLeavesMissingValuesOut() throws Exception {
		// Only v is counted; its missing value is skipped, leaving 0, 1 and 4, so 2 bins of width
		// 2 hold {0, 1} and {4}.
		String process = process(HistogramOperator.class, parameter("bins", 2) + parameter("attribute_filter_type", "single")
				+ parameter("attribute", "v"), "input 1>example set input", "statistics>result 1");
		ExampleSet counts = (ExampleSet) run(folder, process, csv("v,n", "0,a", ",b", "1,c", "4,d")).getElementAt(0);

		assertEquals(2, value(counts, 0, "frequency"));
		assertEquals(1, value(counts, 1, "frequency"));
	}

	@Test
	void crossTableOfCountsWithTotals() throws Exception {
		String process = process(CrossTableOperator.class,
				parameter("group_attribute_a", "a") + parameter("group_attribute_b", "b") + parameter("generate_totals", true),
				"input 1>example set input", "cross table output>result 1");
		// Groups p, q and r plus a totals row give 4 rows. p has x twice and y once; the totals
		// row has 3 x, 2 y and 5 overall.
		ExampleSet table = (ExampleSet) run(folder, process, csv("a,b", "p,x", "q,y", "p,y", "p,x", "r,x")).getElementAt(0);

		assertEquals(4, table.size());
		assertEquals("p", text(table, 0, "values_of_a"));
		assertEquals(2, value(table, 0, "b_x"));
		assertEquals(1, value(table, 0, "b_y"));
		assertEquals(3, value(table, 0, "total"));
		// q never pairs with x, so that cell is 0 rather than missing.
		assertEquals(0, value(table, 1, "b_x"));
		assertEquals("total", text(table, 3, "values_of_a"));
		assertEquals(3, value(table, 3, "b_x"));
		assertEquals(5, value(table, 3, "total"));
	}

	@Test
	void crossTableOfRelativeWeightsWithRelativeTotals() throws Exception {
		String process = process(CrossTableOperator.class,
				parameter("group_attribute_a", "a") + parameter("group_attribute_b", "b") + parameter("include_attribute_names", false)
						+ parameter("use_weights", true) + parameter("generate_totals", true) + parameter("show_relative_counts", true)
						+ parameter("show_relative_total_counts", true),
				"input 1>example set input", "cross table output>result 1");
		// Weighted sums are p,x = 1+4 = 5, p,y = 1 and q,y = 2, out of 8 in all. Relative counts
		// divide by 8: p,x = 0.625, p,y = 0.125 and the p row total = 0.75. Row 2 is the totals
		// row, where y is 3/8 = 0.375 and the grand total is 1.
		ExampleSet table = (ExampleSet) run(folder, process, csv("a,b,w:weight", "p,x,1", "q,y,2", "p,y,1", "p,x,4")).getElementAt(0);

		// With include_attribute_names false, the columns are named with the b_value_ prefix.
		assertEquals(0.625, value(table, 0, "b_value_x"), 1e-12);
		assertEquals(0.125, value(table, 0, "b_value_y"), 1e-12);
		assertEquals(0.75, value(table, 0, "total"), 1e-12);
		assertEquals(0.375, value(table, 2, "b_value_y"), 1e-12);
		assertEquals(1, value(table, 2, "total"), 1e-12);
	}
}
