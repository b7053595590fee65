/*
 * Tests data operators of the toolkit by running small process XML documents built with the op,
 * param and connect helpers. Most cases go through single(), which wires one operator between
 * input 1 and result 1 on its example set ports; processes that need other ports are written out
 * by hand. run reads CSV text made by csv into example sets inside the temp folder, while runOn
 * passes IO objects as they are. Results are compared as string columns, where "?" marks a missing
 * value, and as attribute name lists, and failures are compared by UserError code or identifier.
 */
package com.elnoza.operator.toolkit;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.operator.LicensedOperator;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.SimpleFileObject;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The toolkit's operators on example sets: lag, rename, group sequences and indices, macros as data,
 * reading objects and ordering.
 */
class ToolkitDataOperatorsTest {

	@TempDir
	Path folder;

	/**
	 * Three rows: v holds 10,20,30 and n holds a,b,c, which the lag assertions follow row by row.
	 */
	private static final String SERIES = csv("t,v,n", "1,10,a", "2,20,b", "3,30,c");

	/**
	 * Only operators with "example set input" and "example set output" ports fit this wiring.
	 */
	private static String single(String name, String className, String parameters) {
		return "<process>" + op(name, className, parameters) + connect("", "input 1", name, "example set input")
				+ connect(name, "example set output", "", "result 1") + "</process>";
	}

	@Test
	void lagsAndLeadsAttributes() throws Exception {
		// Only v and n are lagged; t is left out, so no t-1 column is expected.
		String lag = param("attribute_filter_type", "subset") + param("attributes", "v|n");
		// With lag 1 and extend_exampleset a row is appended: v becomes 10,20,30,? and the new v-1
		// is ?,10,20,30, so the set grows from 3 to 4 rows.
		ExampleSet lagged = (ExampleSet) run(folder, single("lag", "data.transformation.LagOperator", lag + param("attribute_lag", 1)
				+ param("extend_exampleset", true)), SERIES).getElementAt(0);
		assertEquals(List.of("10", "20", "30", "?"), column(lagged, "v"));
		assertEquals(List.of("?", "10", "20", "30"), column(lagged, "v-1"));
		assertEquals(List.of("?", "a", "b", "c"), column(lagged, "n-1"));
		// A negative lag leads instead: with -2, row 0 takes row 2's value 30 and the last two
		// rows have no source; without extend the set keeps its 3 rows.
		ExampleSet led = (ExampleSet) run(folder, single("lag", "data.transformation.LagOperator", lag + param("attribute_lag", -2)),
				SERIES).getElementAt(0);
		assertEquals(List.of("30", "?", "?"), column(led, "v+2"));
		// Lag 0 still creates a copy, named with +0.
		ExampleSet copied = (ExampleSet) run(folder, single("lag", "data.transformation.LagOperator", lag + param("attribute_lag", 0)),
				SERIES).getElementAt(0);
		assertEquals(List.of("a", "b", "c"), column(copied, "n+0"));
	}

	@Test
	void renamesByPairListAndTable() throws Exception {
		// Three rename sources in one operator: the single old_name/new_name pair (t to time), the
		// attributes list (v to value) and the table on the rename_table port, whose from and to
		// columns give n to name.
		String process = "<process>" + op("rename", "preprocessing.RenameAttributesOperator", param("old_name", "t") + param("new_name", "time")
				+ "<list key='attributes'><parameter key='v' value='value'/></list>" + param("old_name_attribute", "from")
				+ param("new_name_attribute", "to")) + connect("", "input 1", "rename", "example set input")
				+ connect("", "input 2", "rename", "rename_table") + connect("rename", "example set output", "", "result 1")
				+ connect("rename", "original", "", "result 2") + "</process>";
		// Input 2 is the rename table with columns from and to.
		IOContainer results = run(folder, process, SERIES, csv("from,to", "n,name"));
		ExampleSet renamed = (ExampleSet) results.getElementAt(0);
		assertEquals(List.of("time", "value", "name"), names(renamed));
		assertEquals(List.of("10", "20", "30"), column(renamed, "value"));
		// The original port still shows the names as they were before renaming.
		assertEquals(List.of("t", "v", "n"), names((ExampleSet) results.getElementAt(1)));
	}

	@Test
	void reportsAnUnknownAttributeUnlessIgnored() throws Exception {
		String rename = param("old_name", "missing") + param("new_name", "m");
		UserError error = assertThrows(UserError.class, () -> run(folder, single("rename", "preprocessing.RenameAttributesOperator", rename),
				SERIES));
		// A missing old name fails with code 160 by default; with ignore_unknown_attributes the
		// set comes back with its names unchanged.
		assertEquals(160, error.getCode());
		ExampleSet same = (ExampleSet) run(folder, single("rename", "preprocessing.RenameAttributesOperator", rename
				+ param("ignore_unknown_attributes", true)), SERIES).getElementAt(0);
		assertEquals(List.of("t", "v", "n"), names(same));
	}

	/**
	 * Names come in the order allAttributes iterates them, which the list comparisons depend on.
	 */
	private static List<String> names(ExampleSet set) {
		List<String> names = new ArrayList<>();
		set.getAttributes().allAttributes().forEachRemaining(attribute -> names.add(attribute.getName()));
		return names;
	}

	@Test
	void numbersGroupSequencesAndGroupIndices() throws Exception {
		// Groups are interleaved (b,a,b,a,c), so the output order shows whether rows get
		// regrouped.
		String groups = csv("g,x", "b,1", "a,2", "b,3", "a,4", "c,5");
		String group = param("attribute_filter_type", "single") + param("attribute", "g");
		ExampleSet sequences = (ExampleSet) run(folder, single("seq", "data.generation.GenerateGroupSequencesOperator", group
				+ param("offset", 0)), groups).getElementAt(0);
		// Rows come out grouped by first appearance of each group, and the index counts within a
		// group from offset 0: 0,1 for b, 0,1 for a, 0 for c.
		assertEquals(List.of("b", "b", "a", "a", "c"), column(sequences, "g"));
		assertEquals(List.of("0", "1", "0", "1", "0"), column(sequences, "SequenceIndex"));
		// Here the index numbers groups rather than rows: starting at offset 1 and stepping by 2,
		// both b rows get 1, both a rows 3 and the c row 5, again with the rows grouped.
		ExampleSet indices = (ExampleSet) run(folder, single("idx", "data.generation.GenerateGroupIndicesOperator", group
				+ param("offset", 1) + param("increment", 2)), groups).getElementAt(0);
		assertEquals(List.of("1", "1", "3", "3", "5"), column(indices, "SequenceIndex"));
	}

	@Test
	void numbersAtMost10000ExamplesWithoutLicence() {
		// 10001 rows, one more than the 10000 the test name allows without a licence.
		Object[] rows = new Object[10001];
		Arrays.fill(rows, "a");
		for (String operator : new String[] { "GenerateGroupSequencesOperator", "GenerateGroupIndicesOperator" }) {
			// The filter type all means no grouping attribute has to be named.
			UserError error = assertThrows(UserError.class, () -> run(folder, single("g", "data.generation." + operator,
					param("attribute_filter_type", "all")), csv("g", rows)));
			assertEquals("toolkit.license_exceeded_data_size", error.getErrorIdentifier());
		}
	}

	@Test
	void turnsMacrosIntoDataBehindTheLicence() throws Exception {
		Launcher.startPlugins();
		// Mode 0 and mode 1 produce two different table shapes from the same macros.
		for (int mode = 0; mode < 2; mode++) {
			Process process = new Process("<process>" + op("macros", "data.generation.GenerateDataFromMacrosOperator", param("mode", mode))
					+ "</process>");
			process.getMacroHandler().addMacro("region", "north");
			process.getMacroHandler().addMacro("year", "2020");
			process.getMacroHandler().addMacro("process_start", "2020_01_01-AM_01_00_00");
			LicensedOperator macros = (LicensedOperator) process.getOperator("macros");
			// Calling doWork with true directly, rather than running the process, is how this test
			// reaches the output; the ordinary run at the end of the test ends in the licence
			// error.
			macros.doWork(true);
			ExampleSet data = macros.getOutputPorts().getPortByName("example set output").getData(ExampleSet.class);
			// Mode 0 gives one row with a column per macro under a capitalised name; mode 1 gives
			// one row per macro with Macro and Value columns. In both shapes process_start is
			// absent from the result.
			if (mode == 0) {
				assertEquals(List.of("north"), column(data, "Region"));
				assertEquals(List.of("Region", "Year"), names(data));
			} else {
				assertEquals(List.of("region", "year"), column(data, "Macro"));
				assertEquals(List.of("north", "2020"), column(data, "Value"));
			}
		}
		UserError unlicensed = assertThrows(UserError.class, () -> runOn("<process>" + op("m", "data.generation.GenerateDataFromMacrosOperator",
				"") + "</process>"));
		assertEquals("toolkit.license_exceeded_functionality", unlicensed.getErrorIdentifier());
	}

	@Test
	void readsASerializedObjectAndKeepsTheOrder() throws Exception {
		// The CSV series is read as an example set and written with Java serialization to set.bin.
		ExampleSet set = Launcher.readCsv(Files.writeString(folder.resolve("s.csv"), SERIES));
		Path file = folder.resolve("set.bin");
		try (OutputStream out = Files.newOutputStream(file); ObjectOutputStream objects = new ObjectOutputStream(out)) {
			objects.writeObject(set);
		}
		// The read object enters the order operator at through 1 and input 2 at through 2, and
		// each comes out at the matching result.
		String process = "<process>" + op("read", "io.ReadObjectOperator", "") + op("order", "process.DetermineOrderOperator", "")
				+ connect("", "input 1", "read", "file object in") + connect("read", "object out", "order", "through 1")
				+ connect("", "input 2", "order", "through 2") + connect("order", "through 1", "", "result 1")
				+ connect("order", "through 2", "", "result 2") + "</process>";
		SimpleFileObject second = new SimpleFileObject(folder.toFile());
		IOContainer results = runOn(process, new SimpleFileObject(file.toFile()), second);
		assertEquals(List.of("10", "20", "30"), column((ExampleSet) results.getElementAt(0), "v"));
		// The second input comes out as the very same object, not an equal one.
		assertSame(second, results.getElementAt(1));
		// A CSV file is not a serialized object stream, so reading it fails with the read error.
		UserError notAnObject = assertThrows(UserError.class, () -> runOn(process, new SimpleFileObject(folder.resolve("s.csv").toFile()),
				second));
		assertEquals("error during read", notAnObject.getErrorIdentifier());
	}

	/** An object that holds a value of any class. */
	static class Holder extends ResultObjectAdapter {

		private static final long serialVersionUID = 1L;

		final Object value;

		Holder(Object value) {
			this.value = value;
		}
	}

	@Test
	void refusesAnObjectHoldingAClassNeitherOfTheJdkNorOfTheExtensions() throws Exception {
		Path file = folder.resolve("held.bin");
		try (ObjectOutputStream objects = new ObjectOutputStream(Files.newOutputStream(file))) {
			// MutableInt from commons-lang belongs neither to the JDK nor to the extensions, so
			// reading the holder is refused with the same identifier an unreadable file gets.
			objects.writeObject(new Holder(new org.apache.commons.lang.mutable.MutableInt(1)));
		}
		UserError refused = assertThrows(UserError.class, () -> runOn("<process>" + op("read", "io.ReadObjectOperator", "")
				+ connect("", "input 1", "read", "file object in") + connect("read", "object out", "", "result 1") + "</process>",
				new SimpleFileObject(file.toFile())));
		assertEquals("error during read", refused.getErrorIdentifier());
	}
}
