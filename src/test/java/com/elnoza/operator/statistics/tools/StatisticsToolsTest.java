/*
 * Tests the operator that splits an example set into one set per combination of grouping values.
 * It also tests that operator's check on the expected number of groups, and the licence-report
 * operator when no licence is present.
 */
package com.elnoza.operator.statistics.tools;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Splitting data by groups, and the licence state of the statistics product. */
class StatisticsToolsTest {

	/**
	 * Combinations in order of first appearance: (a, x) with v 1 and 3, (b, x) with v 2 and 5, and
	 * (a, y) with v 4, giving three groups.
	 */
	private static final String DATA = csv("g,h,v", "a,x,1", "b,x,2", "a,x,3", "a,y,4", "b,x,5");
	/**
	 * The subset filter takes both g and h, with the names separated by |.
	 */
	private static final String BY_G_AND_H = parameter("attribute_filter_type", "subset") + parameter("attributes", "g|h");

	@TempDir
	Path folder;

	@Test
	void splitsByTheValueCombinationsInOrderOfAppearance() throws Exception {
		// Each numbered grouped-data port carries one group in order, and the collection port
		// carries them all.
		String process = process(SplitDataByGroupsOperator.class, BY_G_AND_H, "input 1>example set input", "grouped data 1>result 1",
				"grouped data 2>result 2", "grouped data 3>result 3", "collection of grouped data>result 4");
		IOContainer results = run(folder, process, DATA);

		ExampleSet ax = (ExampleSet) results.getElementAt(0);
		assertEquals(2, ax.size());
		// The second row of the first group is the third input row, v = 3, so rows keep their
		// input order within a group.
		assertEquals(3, value(ax, 1, "v"));
		assertEquals(2, ((ExampleSet) results.getElementAt(1)).size());
		assertEquals("y", text((ExampleSet) results.getElementAt(2), 0, "h"));
		assertEquals(3, ((IOObjectCollection<?>) results.getElementAt(3)).size());
	}

	@Test
	void refusesMoreGroupsThanExpected() {
		String process = process(SplitDataByGroupsOperator.class,
				BY_G_AND_H + parameter("exact_number_of_groups", true) + parameter("number_of_groups", 2), "input 1>example set input",
				"collection of grouped data>result 1");
		UserError error = assertThrows(UserError.class, () -> run(folder, process, DATA));
		assertEquals("statistics.4", error.getErrorIdentifier());
	}

	@Test
	void reportsTheStatisticsLicenceAsNotValid() throws Exception {
		// The licence operator needs no input; its table has one row with Valid and Maintained
		// columns.
		String process = process(StatisticsLicenseOperator.class, "", "license output>result 1");
		ExampleSet licence = (ExampleSet) run(folder, process).getElementAt(0);

		assertEquals(1, licence.size());
		assertEquals("false", text(licence, 0, "Valid"));
		assertEquals("false", text(licence, 0, "Maintained"));
	}
}
