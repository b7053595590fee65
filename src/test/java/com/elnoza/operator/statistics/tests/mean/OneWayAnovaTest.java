/*
 * Checks the two one-way analysis-of-variance operators against the Apache Commons Math result for
 * the same three groups. One operator takes each group as a separate example set on its own port;
 * the other splits one set by the values of a chosen attribute. Both must report one row for the
 * numeric attribute v, with matching F and p values.
 */
package com.elnoza.operator.statistics.tests.mean;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.text;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.stat.inference.OneWayAnova;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One-way analysis of variance, of several input sets and of groups given by attributes. */
class OneWayAnovaTest {

	/**
	 * Groups a, b and c have means 2, 4.75 and 3. The between-group mean square of 7.75 over the
	 * within-group 0.75 gives F ≈ 10.3.
	 */
	private static final List<double[]> GROUPS = Arrays.asList(new double[] { 1, 2, 3, 2 }, new double[] { 4, 5, 4, 6 },
			new double[] { 2, 3, 4, 3 });

	@TempDir
	Path folder;

	@Test
	void comparesTheSetsAtTheGroupPorts() throws Exception {
		String process = process(OneWayAnovaTestOperator.class, "", "input 1>group sets 1", "input 2>group sets 2", "input 3>group sets 3",
				"statistics>result 1", "example sets output>result 2");
		// The first set also holds a nominal attribute n, but only v is tested. The example sets
		// output passes on all three inputs.
		IOContainer results = run(folder, process, csv("v,n", "1,a", "2,a", "3,a", "2,a"), csv("v", 4, 5, 4, 6), csv("v", 2, 3, 4, 3));
		ExampleSet statistics = (ExampleSet) results.getElementAt(0);

		assertEquals(1, statistics.size());
		assertEquals("v", text(statistics, 0, "attribute"));
		assertEquals(new OneWayAnova().anovaFValue(GROUPS), value(statistics, 0, "f_value"), 1e-12);
		assertEquals(new OneWayAnova().anovaPValue(GROUPS), value(statistics, 0, "p_value"), 1e-12);
		assertEquals(3, ((IOObjectCollection<?>) results.getElementAt(1)).size());
	}

	@Test
	void comparesTheGroupsOfTheSelectedAttribute() throws Exception {
		// The single filter on attribute g picks the grouping attribute, and its values a, b and c
		// rebuild the three GROUPS.
		String process = process(OneWayAnovaGroupingTestOperator.class,
				parameter("attribute_filter_type", "single") + parameter("attribute", "g"), "input 1>example set input",
				"statistics>result 1");
		ExampleSet statistics = (ExampleSet) run(folder, process,
				csv("g,v,n", "a,1,p", "b,4,q", "c,2,r", "a,2,p", "b,5,q", "c,3,p", "a,3,q", "b,4,r", "c,4,p", "a,2,q", "b,6,r", "c,3,q"))
						.getElementAt(0);

		// the nominal attribute n is not tested
		assertEquals(1, statistics.size());
		assertEquals(new OneWayAnova().anovaFValue(GROUPS), value(statistics, 0, "f_value"), 1e-12);
		assertEquals(new OneWayAnova().anovaPValue(GROUPS), value(statistics, 0, "p_value"), 1e-12);
		// With F about 10.3 on 2 and 9 degrees of freedom, the p-value falls below the operator's
		// default level, so equal means are rejected.
		assertEquals("true", text(statistics, 0, "null_hypothesis_rejected"));
	}
}
