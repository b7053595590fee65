/*
 * Tests operators that run stored processes, turn example values into macros, retry and catch
 * errors, and select from an indexed collection. storeInnerProcess saves a repository process
 * whose sequence reads the macros n and start. EXECUTE sets n from the input example and passes
 * start as 10 explicitly. tryCatch builds an exception handler whose try branch makes count
 * examples and whose catch branch names an empty attribute after the error type. Licensed tests
 * switch the licence on, and an @AfterEach hook switches it off.
 */
package com.elnoza.operator.process;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.test.ProcessRunner;
import com.elnoza.test.Toolkit;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.Ontology;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessOperatorsTest {

	@TempDir
	Path folder;

	@AfterEach
	void unlicensed() throws Exception {
		// Keeps each test's licence from leaking into the next, since the refusal tests rely on
		// having none.
		Toolkit.licensed(false);
	}

	/** A stored process: its input 1 comes back as result 1, result 2 counts %{n} examples from %{start}. */
	private void storeInnerProcess() throws Exception {
		Toolkit.repository(folder);
		// %{n} and %{start} stay literal in the stored XML and are resolved only when the inner
		// process runs.
		String inner = "<process>" + sequence("seq", "%{n}", "%{start}", "x") + connect("", "input 1", "", "result 1")
				+ connect("seq", "example set", "", "result 2") + "</process>";
		// The procs folder has to exist before the process entry can be created in it.
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("inner", inner);
	}

	private static final String EXECUTE = "<process>" + op("macros", "process.ExtractMacrosFromExampleOperator", "")
			+ op("exec", "process.ExecuteProcessOperator",
					param("process_location", "//Local/procs/inner") + "<list key='macros'><parameter key='start' value='10'/></list>")
			+ connect("", "input 1", "macros", "example set") + connect("macros", "example set", "exec", "input 1")
			+ connect("exec", "output 1", "", "result 1") + connect("exec", "output 2", "", "result 2") + "</process>";

	@Test
	void executesAStoredProcessWithInputsAndMacros() throws Exception {
		Toolkit.licensed(true);
		storeInnerProcess();
		// csv("n", 3) becomes the macro n = 3, so the inner process makes three examples starting
		// at 10.
		IOContainer result = run(folder, EXECUTE, csv("n", 3));
		assertEquals(List.of("3"), column((ExampleSet) result.getElementAt(0), "n"));
		// n is inherited from the calling process (set from the example), start is passed in
		assertEquals(List.of("10", "11", "12"), column((ExampleSet) result.getElementAt(1), "x"));
	}

	@Test
	void refusesToExecuteAProcessWithoutLicence() throws Exception {
		// The licence stays off here, so executing the stored process is refused.
		storeInnerProcess();
		UserError error = assertThrows(UserError.class, () -> run(folder, EXECUTE, csv("n", 3)));
		assertEquals("toolkit.license_exceeded_functionality", error.getErrorIdentifier());
	}

	@Test
	void reportsAMissingStoredProcessAndAnErrorInside() throws Exception {
		Toolkit.licensed(true);
		storeInnerProcess();
		// Points the execute operator at an entry that does not exist.
		UserError missing = assertThrows(UserError.class, () -> run(folder, EXECUTE.replace("procs/inner", "procs/none"), csv("n", 3)));
		assertEquals("toolkit.no_process", missing.getErrorIdentifier());
		// "x" examples cannot be made: the inner error names the calling operator
		UserError inner = assertThrows(UserError.class, () -> run(folder, EXECUTE, csv("n", "x")));
		assertEquals("toolkit.inner_process_error", inner.getErrorIdentifier());
		assertEquals("exec", inner.getOperator().getName());
		// an error outside the inner operators (its context input is missing) names the process
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("broken", "<process><connect from_port='input 3' to_port='result 1'/>"
				+ "<context><input location=''/><input location=''/><input location='//Local/none'/></context></process>");
		UserError outside = assertThrows(UserError.class, () -> run(folder, EXECUTE.replace("procs/inner", "procs/broken"), csv("n", 3)));
		assertEquals("toolkit.inner_process_error", outside.getErrorIdentifier());
		// The first argument is the location of the broken process.
		assertEquals("//Local/procs/broken", outside.getArguments()[0]);
	}

	@Test
	void extractsMacrosFromTheChosenExample() throws Exception {
		String process = "<process>" + op("macros", "process.ExtractMacrosFromExampleOperator", param("example_index", 2))
				+ op("empty", "data.generation.GenerateEmptyDatasetOperator", "<list key='attributes'><parameter key='%{name}_%{count}' value='real'/></list>")
				+ connect("", "input 1", "macros", "example set") + connect("macros", "example set", "", "result 1")
				+ connect("empty", "example set output", "", "result 2") + "</process>";
		// example_index 2 selects the second row, so %{name}_%{count} becomes b_2.5, with 2.5 kept
		// as written.
		IOContainer result = run(folder, process, csv("Name,count", "a,1", "b,2.5"));
		assertEquals("b_2.5", ((ExampleSet) result.getElementAt(1)).getAttributes().allAttributes().next().getName());
	}

	/**
	 * count feeds the sequence length, and a non-number such as "none" makes the try branch fail.
	 * The catch branch names its attribute after the error type macro "type".
	 */
	private static String tryCatch(String parameters, Object count) {
		return "<process>" + op("handle", "process.HandleExceptionOperator", param("macro_for_error_type", "type") + parameters
				+ "<process>" + sequence("seq", count, 1, "x") + connect("seq", "example set", "", "output 1") + "</process>"
				+ "<process>" + op("empty", "data.generation.GenerateEmptyDatasetOperator",
						"<list key='attributes'><parameter key='%{type}' value='real'/></list>")
				+ connect("empty", "example set output", "", "output 1") + "</process>")
				+ connect("handle", "output 1", "", "result 1") + "</process>";
	}

	@Test
	void triesAndCatchesAfterTheRetries() throws Exception {
		Toolkit.licensed(true);
		// Two examples counting from 1, and no error to catch.
		assertEquals(List.of("1", "2"), column((ExampleSet) runOn(tryCatch("", 2)).getElementAt(0), "x"));
		long start = System.nanoTime();
		ExampleSet caught = (ExampleSet) runOn(
				tryCatch(param("retry", true) + param("number_of_retries", 2) + param("delay_before_retry", 150), "none")).getElementAt(0);
		// three attempts, each followed by the delay, before Catch runs with the error's type
		assertTrue(System.nanoTime() - start >= 450_000_000L);
		// The error type macro holds the class name of the thrown error.
		assertEquals("com.solrevex.parameter.UndefinedParameterError", caught.getAttributes().allAttributes().next().getName());
	}

	@Test
	void logsAnIgnoredErrorWithTheProcessName() throws Exception {
		Toolkit.licensed(true);
		Toolkit.repository(folder);
		// Stored in the repository so that the loaded process carries the name "guarded" for the
		// log line.
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("guarded", tryCatch(param("log_error", true), "none"));
		List<String> logged = ProcessRunner.logged(() -> new RepositoryProcessLocation(new RepositoryLocation("//Local/procs/guarded")).load(null).run());
		// Exactly one log line, and it names the stored process.
		assertEquals(List.of("Error in 'guarded' was ignored."), logged);
	}

	@Test
	void refusesToHandleErrorsWithoutLicence() {
		UserError error = assertThrows(UserError.class, () -> runOn(tryCatch("", 2)));
		assertEquals("toolkit.license_exceeded_functionality", error.getErrorIdentifier());
	}

	@Test
	void selectsAnObjectFromAnIndexedCollection() throws Exception {
		Toolkit.licensed(true);
		// The index has a nominal Region column and an integer Year column.
		IndexedIOObjectsCollection index = new IndexedIOObjectsCollection(new String[] { "Region", "Year" },
				new int[] { Ontology.NOMINAL, Ontology.INTEGER });
		IOObjectCollection<ExampleSet> north2020 = new IOObjectCollection<>();
		IOObjectCollection<ExampleSet> north2021 = new IOObjectCollection<>();
		// Nominal values go in the string array and numeric ones in the double array; each
		// column's unused slot holds null or 0.
		index.put(new IndexedIOObjectKey(new String[] { "north", null }, new double[] { 0, 2020 }), north2020);
		index.put(new IndexedIOObjectKey(new String[] { "north", null }, new double[] { 0, 2021 }), north2021);
		// %{year} is a placeholder that the test replaces in the string itself before each run.
		String process = "<process>" + op("select", "process.collection.SelectIndexedIOObjectOperator",
				"<list key='group_information'><parameter key='Region.nominal' value='north'/><parameter key='Year.numeric' value='%{year}'/></list>")
				+ connect("", "input 1", "select", "indexedIOObject") + connect("select", "ioobject", "", "result 1") + "</process>";
		// assertSame shows the stored collection itself is returned, not a copy.
		assertSame(north2021, runOn(process.replace("%{year}", "2021"), index).getElementAt(0));
		assertSame(north2020, runOn(process.replace("%{year}", "2020"), index).getElementAt(0));
		// No object is stored for 2022.
		UserError missing = assertThrows(UserError.class, () -> runOn(process.replace("%{year}", "2022"), index));
		assertEquals("database_extension.indexed_ioobject_container.key_not_found", missing.getErrorIdentifier());
		// "soon" cannot be read as a Year number, which gives code 120.
		UserError notANumber = assertThrows(UserError.class, () -> runOn(process.replace("%{year}", "soon"), index));
		assertEquals(120, notANumber.getCode());
		// an index column the object does not have
		UserError otherColumn = assertThrows(UserError.class, () -> runOn(process.replace("Region.", "Area.").replace("%{year}", "2021"), index));
		assertEquals("database_extension.indexed_ioobject_container.key_not_found", otherColumn.getErrorIdentifier());
	}

	@Test
	void refusesToSelectFromAnIndexWithoutLicence() {
		String process = "<process>" + op("select", "process.collection.SelectIndexedIOObjectOperator", "")
				+ connect("", "input 1", "select", "indexedIOObject") + "</process>";
		// A licence-free run with an empty one-column index is refused before any selection.
		OperatorException error = assertThrows(UserError.class,
				() -> runOn(process, new IndexedIOObjectsCollection(new String[] { "a" }, new int[] { Ontology.NOMINAL })));
		assertEquals("toolkit.license_exceeded_functionality", ((UserError) error).getErrorIdentifier());
	}
}
