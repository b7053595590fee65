/*
 * Tests parameter optimization, feature-set selection, window definitions and feature creation.
 * Two operators declared here, SubsetScore and DropFirst, are named inside process XML through
 * TEST plus "$", which gives the inner processes a scoring rule known in advance. optimize tunes a
 * validation's training window width over SERIES. The licensed operators are driven directly
 * through their ports with doWork, and abc supplies their three-attribute input.
 */
package com.elnoza.operator.optimization;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.elements;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.validation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.operator.LicensedOperator;
import com.elnoza.operator.LicensedOperatorChain;
import com.elnoza.tools.ExampleSetCreator;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.Ontology;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parameter and feature-set optimization, window definitions and feature creation.
 */
class OptimizationOperatorsTest {

	/** Rewards the attribute a and punishes every attribute. */
	public static class SubsetScore extends Operator {

		/**
		 * The port names must match those used in the connect calls that wire this operator into a
		 * subprocess.
		 */
		private final InputPort set = getInputPorts().createPort("training set");
		private final OutputPort performance = getOutputPorts().createPort("performance");

		public SubsetScore(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			ExampleSet data = set.getData(ExampleSet.class);
			PerformanceVector vector = new PerformanceVector();
			// The score is 10 when a is present, minus the attribute count. For example, {a}
			// scores 9, {a, b, c} scores 7 and {x} scores -1, so the best subset is a alone.
			vector.addCriterion(new PerformanceCriterion("score", (data.getAttributes().get("a") != null ? 10 : 0) - data.getAttributes().size(),
					false));
			performance.deliver(vector);
		}
	}

	/** Removes the first attribute of its input in place. */
	public static class DropFirst extends Operator {

		private final InputPort set = getInputPorts().createPort("example set");
		private final OutputPort changed = getOutputPorts().createPort("example set");

		public DropFirst(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() throws OperatorException {
			ExampleSet data = set.getData(ExampleSet.class);
			// Removes whichever attribute iterates first; for the input a,x that is a. An input
			// with no attributes makes next() throw.
			data.getAttributes().remove(data.getAttributes().iterator().next());
			changed.deliver(data);
		}
	}

	/**
	 * The binary class name, so that "$SubsetScore" names the nested class.
	 */
	private static final String TEST = OptimizationOperatorsTest.class.getName();

	@TempDir
	Path folder;

	/** Optimizes the training window width of a validation of the mean learner on the input. */
	private static String optimize(String parameters, String values) {
		// values is the candidate list for the width, and the test window stays fixed at 2. The
		// validation's reporting output leaves through collector 1 as result 1.
		return "<process>" + op("optimize", "optimization.OptimizeParametersOperator", parameters
				+ "<list key='parameters'><parameter key='swv.train_window_width_examples' value='" + values + "'/></list><process>"
				+ validation(param("test_window_width_examples", 2)) + connect("", "in 1", "swv", "example set")
				+ connect("swv", "performance", "", "performance") + connect("swv", "reporting", "", "output collector 1") + "</process>")
				+ connect("", "input 1", "optimize", "in 1") + connect("optimize", "output collector 1", "", "result 1") + "</process>";
	}

	/** y = t² over t = 1 … 8: the shorter the training window, the closer its mean to what follows. */
	private static final String SERIES = csv("t,y:label", "1,1", "2,4", "3,9", "4,16", "5,25", "6,36", "7,49", "8,64");

	@Test
	void optimizesParametersSequentiallyAndInParallel() throws Exception {
		// Each row holds the parallel flag, the candidates and the expected best width as stored.
		// The best is always the smallest candidate, and range candidates come back as decimals,
		// such as "2.0".
		String[][] runs = { { "false", "3,1,5", "1" }, { "true", "[2;6;2;linear]", "2.0" }, { "false", "[1;9;2;linear]", "1.0" } };
		for (String[] run : runs) {
			Process process = new Process(optimize(param("enable_parallel_execution", run[0]) + param("error_handling", 1), run[1]));
			IOContainer results = Launcher.run(process, List.of(Files.writeString(folder.resolve("series.csv"), SERIES)));
			// The optimizer leaves the best value set on the inner operator, so it can be read
			// back from the process.
			assertEquals(run[2], process.getOperator("swv").getParameter("train_window_width_examples"));
			// the report of the best width's validation: its first test window starts after the first training window
			ExampleSet report = (ExampleSet) elements(results.getElementAt(0)).get(0);
			// The first test window starts right after the first training window: width 2.0 rounds
			// to 2 and gives "3".
			assertEquals(String.valueOf(1 + Math.round(Double.parseDouble(run[2]))), column(report, "TestWindowStart").get(0));
		}
		// Without error_handling, the candidates 1,9 make the whole run fail with identifier 110.
		UserError failed = assertThrows(UserError.class, () -> run(folder, optimize("", "1,9"), SERIES));
		assertEquals("110", failed.getErrorIdentifier());
	}

	@Test
	void evaluatesEachCombinationOnTheUnchangedInput() throws Exception {
		// each combination drops a from a, x and scores -1; dropping from an input changed before scores 0
		Process process = new Process("<process>" + op("optimize", "optimization.OptimizeParametersOperator",
				"<list key='parameters'><parameter key='drop.pass' value='1,2'/></list><process>" + op("drop", TEST + "$DropFirst", "")
						+ op("score", TEST + "$SubsetScore", "") + connect("", "in 1", "drop", "example set")
						+ connect("drop", "example set", "score", "training set") + connect("score", "performance", "", "performance") + "</process>")
				+ connect("", "input 1", "optimize", "in 1") + "</process>");
		// A single row with the attributes a and x.
		Launcher.run(process, List.of(Files.writeString(folder.resolve("ax.csv"), csv("a,x", "1,2"))));
		// Both passes score -1 on the original input, so the first value 1 stays. Had pass 2 seen
		// the input after pass 1 dropped a, it would remove x, score 0 and win.
		assertEquals("1", process.getOperator("drop").getParameter("pass"));
	}

	private static ExampleSet abc() {
		// Five rows with a = i, b = 2i and c = 1 for i = 0 to 4; commit closes each row.
		ExampleSetCreator creator = new ExampleSetCreator(new String[] { "a", "b", "c" }, new int[] { Ontology.REAL, Ontology.REAL, Ontology.REAL });
		for (int i = 0; i < 5; i++) {
			creator.setValue("a", i);
			creator.setValue("b", i * 2);
			creator.setValue("c", 1);
			creator.commit();
		}
		return creator.finish();
	}

	@Test
	void selectsTheBestFeatureSetBehindTheLicence() throws Exception {
		Launcher.startPlugins();
		Process process = new Process("<process>" + op("select", "optimization.selection.OptimizeFeatureSetOperatorChain", param("number_of_steps", 5)
				+ "<process>" + op("score", TEST + "$SubsetScore", "") + connect("", "training set", "score", "training set")
				+ connect("score", "performance", "", "performance vector") + "</process>") + "</process>");
		LicensedOperatorChain select = (LicensedOperatorChain) process.getOperator("select");
		// Feeds the port and calls doWork directly, bypassing a process run.
		select.getInputPorts().getPortByName("training set").receive(abc());
		select.doWork(true);
		AttributeWeights weights = select.getOutputPorts().getPortByName("attribute weights").getData(AttributeWeights.class);
		// Only a is selected, as SubsetScore favors.
		assertEquals(List.of(1.0, 0.0, 0.0), List.of(weights.getWeight("a"), weights.getWeight("b"), weights.getWeight("c")));
		ExampleSet selected = select.getOutputPorts().getPortByName("example set").getData(ExampleSet.class);
		assertEquals(1, selected.getAttributes().size());
		// The best performance is 9, that is 10 for keeping a minus one attribute.
		assertEquals(9, select.getOutputPorts().getPortByName("performance vector").getData(PerformanceVector.class).getMainCriterion()
				.getMikroAverage(), 1e-9);
		// The same operator called with false is refused with the licence error.
		assertEquals("toolkit.license_exceeded_functionality", assertThrows(UserError.class, () -> select.doWork(false)).getErrorIdentifier());
	}

	@Test
	void definesWindowsBehindTheLicence() throws Exception {
		Launcher.startPlugins();
		Process process = new Process("<process>" + op("windows", "series.DefineWindowsOperator", param("attribute_filter_type", "subset")
				+ param("attributes", "a|b") + param("average", true) + param("maximum", true) + param("window_size", 3) + param("window_step", 2)
				+ param("number_of_windows", 2)) + "</process>");
		LicensedOperator windows = (LicensedOperator) process.getOperator("windows");
		windows.getInputPorts().getPortByName("example set input").receive(abc());
		windows.doWork(true);
		ExampleSet definitions = windows.getOutputPorts().getPortByName("window definition output").getData(ExampleSet.class);
		// Eight rows: 2 attributes × 2 aggregations × 2 windows, grouped by attribute and then by
		// aggregation.
		assertEquals(List.of("a", "a", "a", "a", "b", "b", "b", "b"), column(definitions, "Attribute"));
		assertEquals(List.of("Average", "Average", "Maximum", "Maximum"), column(definitions, "Aggregation").subList(0, 4));
		// Size 3 and step 2 give the windows -2..0 and -4..-2 relative to the current row.
		assertEquals(List.of("-2", "-4"), column(definitions, "RelativeStart").subList(0, 2));
		assertEquals(List.of("0", "-2"), column(definitions, "RelativeEnd").subList(0, 2));

		// Definitions fed back in are kept, and new ones are appended after them.
		windows.getInputPorts().getPortByName("window definition input").receive(definitions);
		windows.setParameter("window_type", "growing");
		windows.doWork(true);
		ExampleSet extended = windows.getOutputPorts().getPortByName("window definition output").getData(ExampleSet.class);
		// The 8 earlier rows plus 8 growing-window rows.
		assertEquals(16, extended.size());
		assertEquals(List.of("-2", "-4"), column(extended, "RelativeStart").subList(8, 10));
		// Growing windows keep their start but always end at 0.
		assertEquals(List.of("0", "0"), column(extended, "RelativeEnd").subList(8, 10));
		windows.setParameter("average", "false");
		windows.setParameter("maximum", "false");
		// With neither aggregation selected, there is nothing to define and the run fails.
		assertEquals("toolkit.no_aggregations_specified", assertThrows(UserError.class, () -> windows.doWork(true)).getErrorIdentifier());
	}

	@Test
	void createsFeaturesInItsSubprocess() throws Exception {
		ExampleSet data = abc();
		// The subprocess wires input 1 to output 1 and input 2 to output 2 unchanged.
		String process = "<process>" + op("create", "preprocessing.transformation.CreateFeaturesOperatorChain", "<process>"
				+ connect("", "input 1", "", "output 1") + connect("", "input 2", "", "output 2") + "</process>")
				+ connect("", "input 1", "create", "input 1") + connect("", "input 2", "create", "input 2")
				+ connect("create", "output 1", "", "result 1") + connect("create", "output 2", "", "result 2") + "</process>";
		PerformanceVector other = new PerformanceVector();
		IOContainer results = runOn(process, data, other);
		assertEquals(List.of("0", "1", "2", "3", "4"), column((ExampleSet) results.getElementAt(0), "a"));
		// The performance vector passes through as the very same instance.
		assertSame(other, results.getElementAt(1));
	}
}
