/*
 * Checks the two-sample t-test operator, which compares the means of attributes from two example
 * sets. It pairs them by name by default, or by a parameter list of pairs. The fixed PROCESS wires
 * inputs 1 and 2 to ports a and b and the statistics table to result 1; the second test swaps in
 * parameters by string replacement. Results are compared with Apache Commons Math, and the last
 * test checks the data-size limit without a licence.
 */
package com.elnoza.operator.statistics.tests.mean;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.apache.commons.math3.stat.inference.TestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TTestOperatorTest {

	/**
	 * The second test matches this self-closing operator element literally with replace, so its
	 * text must stay exactly as written.
	 */
	private static final String PROCESS = "<process>"
			+ "<operator name='ttest' class='com.elnoza.operator.statistics.tests.mean.TTestOperator'/>"
			+ "<connect from_port='input 1' to_op='ttest' to_port='example set a input'/>"
			+ "<connect from_port='input 2' to_op='ttest' to_port='example set b input'/>"
			+ "<connect from_op='ttest' from_port='statistics' to_port='result 1'/></process>";

	@TempDir
	Path folder;

	@Test
	void comparesTheMeansOfAttributesOfTheSameName() throws Exception {
		double[] a = { 1, 2, 3, 4, 5, 6 };
		double[] b = { 4, 6, 5, 8, 7, 9, 8 };
		// Both sets name their column x, so the pair is found by name. Set a has mean 3.5 and set
		// b has seven rows.
		ExampleSet statistics = (ExampleSet) run(folder, PROCESS, csv("x", 1, 2, 3, 4, 5, 6), csv("x", 4, 6, 5, 8, 7, 9, 8))
				.getElementAt(0);

		assertEquals(1, statistics.size());
		Example row = statistics.getExample(0);
		Attributes columns = statistics.getAttributes();
		assertEquals(3.5, row.getValue(columns.get("a_mean")), 1e-12);
		assertEquals(7, row.getValue(columns.get("b_n")));
		// TestUtils.t and tTest do not assume equal variances, so the operator's default must
		// match the unequal-variance statistic.
		assertEquals(TestUtils.t(a, b), row.getValue(columns.get("t_statistic")), 1e-12);
		assertEquals(TestUtils.tTest(a, b), row.getValue(columns.get("p_value")), 1e-12);
		assertEquals("true", row.getNominalValue(columns.get("null_hypothesis_rejected")));
	}

	@Test
	void poolsTheVariancesForAOneSidedTestOfNamedPairs() throws Exception {
		double[] a = { 1, 2, 3, 4, 5, 6 };
		double[] b = { 2, 4, 3, 6, 5, 7, 6 };
		// Replaces the empty operator element with one that pools the variances and tests one
		// side. It also pairs a's x with b's y through the sample_attributes list, since the names
		// differ.
		String process = PROCESS.replace("<operator name='ttest' class='com.elnoza.operator.statistics.tests.mean.TTestOperator'/>",
				"<operator name='ttest' class='com.elnoza.operator.statistics.tests.mean.TTestOperator'>"
						+ "<parameter key='assume_homoscedasticity' value='true'/><parameter key='one_sided_test' value='true'/>"
						+ "<parameter key='specify_samples' value='true'/><list key='sample_attributes'><parameter key='x' value='y'/></list></operator>");
		ExampleSet statistics = (ExampleSet) run(folder, process, csv("x", 1, 2, 3, 4, 5, 6), csv("y", 2, 4, 3, 6, 5, 7, 6)).getElementAt(0);

		Example row = statistics.getExample(0);
		Attributes columns = statistics.getAttributes();
		assertEquals("y", row.getNominalValue(columns.get("b_attribute")));
		assertEquals(TestUtils.homoscedasticT(a, b), row.getValue(columns.get("t_statistic")), 1e-12);
		double twoSided = TestUtils.homoscedasticTTest(a, b);
		// Halving the two-sided p-value gives the one-sided one.
		assertEquals(twoSided / 2, row.getValue(columns.get("p_value")), 1e-12);
		// one-sided at 0.05 rejects where the two-sided p-value is below 0.1
		assertEquals(String.valueOf(twoSided < 0.1), row.getNominalValue(columns.get("null_hypothesis_rejected")));
	}

	@Test
	void leavesMissingValuesOut() throws Exception {
		double[] a = { 1, 2, 3, 4, 5, 6 };
		double[] b = { 4, 6, 5, 8, 7, 9 };
		// The third row of a has no x value and is dropped, leaving six values, while b keeps all
		// six. The nominal n is not tested.
		ExampleSet statistics = (ExampleSet) run(folder, PROCESS, csv("x,n", "1,a", "2,b", ",c", "3,d", "4,e", "5,f", "6,g"),
				csv("x", 4, 6, 5, 8, 7, 9)).getElementAt(0);

		Example row = statistics.getExample(0);
		Attributes columns = statistics.getAttributes();
		assertEquals(6, row.getValue(columns.get("a_n")));
		assertEquals(TestUtils.t(a, b), row.getValue(columns.get("t_statistic")), 1e-12);
		assertEquals(TestUtils.tTest(a, b), row.getValue(columns.get("p_value")), 1e-12);
	}

	@Test
	void refusesMoreThan150ExamplesWithoutLicence() {
		// 151 equal rows are one more than the allowed 150; b's two rows stay below the limit.
		Object[] rows = new Object[151];
		java.util.Arrays.fill(rows, 1);
		UserError error = assertThrows(UserError.class, () -> run(folder, PROCESS, csv("x", rows), csv("x", 1, 2)));
		assertEquals("statistics.license_exceeded_data_size", error.getErrorIdentifier());
	}
}
