/*
 * Runs each of three survival-curve operators on the same six-subject table and checks the curve
 * table column by column against values worked out by hand. The shared run helper builds a
 * one-operator process. It wires the data into the example set input, the curve table to result 1
 * and the chart to result 2, so element 0 is always the table. The expected hazard and its
 * variance are shared by the Nelson-Aalen and Fleming-Harrington tests.
 */
package com.elnoza.operator.statistics.descriptive.curve;

import static com.elnoza.operator.statistics.StatisticsProcess.parameter;
import static com.elnoza.operator.statistics.StatisticsProcess.process;
import static com.elnoza.operator.statistics.StatisticsProcess.value;
import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.objects.statistics.SurvivalCurveChartObject;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kaplan-Meier, Nelson-Aalen and Fleming-Harrington curves of six subjects: events at times 1, 2,
 * 3 and 5, censored at 2 and 4.
 */
class SurvivalCurvesTest {

	/**
	 * Rows are not in time order. Sorted by time they are 1e, 2c, 2e, 3e, 4c, 5e, so time 2 holds
	 * one event and one censoring, and the at-risk counts fall 6, 5, 3, 2, 1.
	 */
	private static final String DATA = csv("time,status", "3,e", "1,e", "2,c", "5,e", "2,e", "4,c");
	/**
	 * Names the time and status columns and says which status value marks an event and which marks
	 * censoring; the last test shows the event value must occur in the data.
	 */
	private static final String PARAMETERS = parameter("time_attribute", "time") + parameter("event_attribute", "status")
			+ parameter("event_value", "e") + parameter("censoring_value", "c");
	/** The cumulative hazard: the sums of events / at risk (6, 5, 3, 2 and 1 at risk). */
	private static final double[] HAZARD = { 1 / 6d, 1 / 6d + 1 / 5d, 1 / 6d + 1 / 5d + 1 / 3d, 1 / 6d + 1 / 5d + 1 / 3d,
			1 / 6d + 1 / 5d + 1 / 3d + 1 };
	/** Its variance: the sums of (n - d) d / ((n - 1) n²); one at risk adds nothing. */
	private static final double[] HAZARD_VARIANCE = { 1 / 36d, 1 / 36d + 1 / 25d, 1 / 36d + 1 / 25d + 1 / 9d, 1 / 36d + 1 / 25d + 1 / 9d,
			1 / 36d + 1 / 25d + 1 / 9d };

	@TempDir
	Path folder;

	/**
	 * Each call builds a fresh process in the temporary folder. The port order fixes element 0 as
	 * the curve table and element 1 as the chart.
	 */
	private IOContainer run(Class<?> operator, String data) throws Exception {
		String process = process(operator, PARAMETERS, "input 1>example set input", "curve table output>result 1", "chart output>result 2");
		return com.elnoza.test.ProcessRunner.run(folder, process, data);
	}

	/**
	 * Reads one numeric column row by row, so the arrays compare in row order, which the expected
	 * values take to be ascending time.
	 */
	private static double[] column(ExampleSet table, String name) {
		double[] values = new double[table.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = value(table, i, name);
		}
		return values;
	}

	@Test
	void kaplanMeier() throws Exception {
		IOContainer results = run(KaplanMeierEstimationOperator.class, DATA);
		ExampleSet table = (ExampleSet) results.getElementAt(0);

		// Time 4 has a row although only a censoring happens there, so the table holds every
		// distinct time, not only event times.
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, column(table, "Time"));
		assertArrayEquals(new double[] { 6, 5, 3, 2, 1 }, column(table, "UnderRisk"));
		// Each step multiplies by (n - d) / n: 5/6, then 4/5 gives 4/6, then 2/3 gives 4/9, time 4
		// keeps it, and the last subject's event at 5 drops it to 0.
		assertArrayEquals(new double[] { 5 / 6d, 4 / 6d, 4 / 9d, 4 / 9d, 0 }, column(table, "KaplanMeier"), 1e-12);
		// Greenwood: S(2) * sqrt(1/30 + 1/20)
		assertEquals(4 / 6d * Math.sqrt(1 / 30d + 1 / 20d), value(table, 1, "StandardError"), 1e-12);
		assertTrue(results.getElementAt(1) instanceof SurvivalCurveChartObject);
	}

	@Test
	void nelsonAalen() throws Exception {
		ExampleSet table = (ExampleSet) run(NelsonAalenEstimationOperator.class, DATA).getElementAt(0);

		assertArrayEquals(new double[] { 6, 5, 3, 2, 1 }, column(table, "UnderRisk"));
		assertArrayEquals(HAZARD, column(table, "NelsonAalen"), 1e-12);
		assertArrayEquals(HAZARD_VARIANCE, column(table, "Variance"), 1e-12);
		for (int i = 0; i < HAZARD_VARIANCE.length; i++) {
			assertEquals(Math.sqrt(HAZARD_VARIANCE[i]), value(table, i, "StandardError"), 1e-12);
		}
	}

	@Test
	void flemingHarrington() throws Exception {
		ExampleSet table = (ExampleSet) run(FlemingHarringtonEstimationOperator.class, DATA).getElementAt(0);

		for (int i = 0; i < HAZARD.length; i++) {
			// The survival estimate is exp of minus the Nelson-Aalen hazard, e.g. exp(-1/6) ≈
			// 0.846 at time 1, and it shares that hazard's variance and standard error.
			assertEquals(Math.exp(-HAZARD[i]), value(table, i, "FlemmingHarrington"), 1e-12);
			assertEquals(HAZARD_VARIANCE[i], value(table, i, "Variance"), 1e-12);
			assertEquals(Math.sqrt(HAZARD_VARIANCE[i]), value(table, i, "StandardError"), 1e-12);
		}
	}

	@Test
	void refusesAnEventValueTheDataDoesNotHold() {
		// The status column holds died and c but no e, so the configured event value never occurs
		// and the operator refuses with statistics.8.
		UserError error = assertThrows(UserError.class,
				() -> run(KaplanMeierEstimationOperator.class, csv("time,status", "1,died", "2,c", "3,died")));
		assertEquals("statistics.8", error.getErrorIdentifier());
	}
}
