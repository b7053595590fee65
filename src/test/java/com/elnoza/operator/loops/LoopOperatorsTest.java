/*
 * Exercises the fixed-count loop, the group loop, the indexed-object loop and the repository loop.
 * Each test assembles process XML with the Toolkit helpers and checks what each iteration sends to
 * its output collectors. Most subprocesses turn loop macros into data, either as values of a
 * generated sequence or as attribute names of an empty set, so the assertions read the macros back
 * from the results. Licensed tests switch the licence on themselves and the after-each hook
 * switches it off. Several loops run once serially and once in parallel and must give the same
 * ordered results.
 */
package com.elnoza.operator.loops;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.ProcessRunner.run;
import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.elements;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.objects.indexed.IndexedIOObject.IndexedIOObjectKey;
import com.elnoza.objects.indexed.IndexedIOObjectsCollection;
import com.elnoza.test.Toolkit;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.elnoza.objects.ProcessObject;
import com.solrevex.operator.nio.file.RepositoryBlobObject;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoopOperatorsTest {

	@TempDir
	Path folder;

	@AfterEach
	void unlicensed() throws Exception {
		Toolkit.licensed(false);
	}

	/** A loop whose subprocess makes two examples counting from the iteration macro. */
	private static String loop(String parameters) {
		// With three iterations the subprocess yields x = 0,1 then 1,2 then 2,3. This shows the
		// iteration macro starts at 0 and each iteration's set lands in the collection in
		// iteration order.
		return "<process>" + op("loop", "loops.LoopOperator", param("number_of_iterations", 3) + param("iteration_macro", "i") + parameters
				+ "<process>" + sequence("seq", 2, "%{i}", "x") + connect("seq", "example set", "", "output collector 1") + "</process>")
				+ connect("loop", "output collector 1", "", "result 1") + "</process>";
	}

	/**
	 * Reads one column from each example set in a collection, giving one list of strings per
	 * iteration.
	 */
	private static List<List<String>> columns(IOObject collection, String attribute) {
		List<List<String>> values = new ArrayList<>();
		for (IOObject set : elements(collection)) {
			values.add(column((ExampleSet) set, attribute));
		}
		return values;
	}

	@Test
	void loopsAFixedNumberOfTimesWithTheIterationMacro() throws Exception {
		IOContainer result = runOn(loop(""));
		assertEquals(List.of(List.of("0", "1"), List.of("1", "2"), List.of("2", "3")), columns(result.getElementAt(0), "x"));
	}

	@Test
	void parallelIterationsEachSeeTheirOwnMacroAndKeepTheirOrder() throws Exception {
		// The expectation matches the serial loop, so parallel iterations may neither share nor
		// reorder the macro values.
		IOContainer result = runOn(loop(param("enable_parallel_execution", true)));
		assertEquals(List.of(List.of("0", "1"), List.of("1", "2"), List.of("2", "3")), columns(result.getElementAt(0), "x"));
	}

	/** Runs the iterations one after the other; tests replace it to run them in parallel too. */
	private static final String PARALLEL_OFF = param("enable_parallel_execution", false);

	/**
	 * PARALLEL_OFF must be declared above this field. A value built by a method call is not a
	 * compile-time constant, so it would still be null here if declared below. Each group
	 * iteration outputs its batch and an empty set whose only attribute is col_ followed by the
	 * group macro g.
	 */
	private static final String GROUPS = "<process>"
			+ op("groups", "loops.LoopGroupsOperator", param("attribute_filter_type", "single") + param("attribute", "g") + PARALLEL_OFF
					+ "<process>" + op("empty", "data.generation.GenerateEmptyDatasetOperator",
							"<list key='attributes'><parameter key='col_%{g}' value='real'/></list>")
					+ connect("", "batch of example set", "", "output collector 1") + connect("empty", "example set output", "", "output collector 2")
					+ "</process>")
			+ connect("", "input 1", "groups", "example set") + connect("groups", "output collector 1", "", "result 1")
			+ connect("groups", "output collector 2", "", "result 2") + "</process>";

	@Test
	void loopsOverTheGroupsOfAnExampleSetWithGroupMacros() throws Exception {
		Toolkit.licensed(true);
		for (String parallel : new String[] { "false", "true" }) {
			// Replacing the serial switch text runs the same process once serially and once in
			// parallel.
			IOContainer result = run(folder, GROUPS.replace(PARALLEL_OFF, param("enable_parallel_execution", parallel)),
					csv("g,v", "b,1", "a,2", "b,3", "c,4"));
			assertGroups(result);
		}
	}

	private static void assertGroups(IOContainer result) {
		// groups follow the internal order of the nominal values: as they first occur
		assertEquals(List.of(List.of("1", "3"), List.of("2"), List.of("4")), columns(result.getElementAt(0), "v"));
		// Column g holds b, a, b, c, so the first group b holds v 1 and 3 and its empty set is
		// named col_b. Groups a and c follow.
		List<String> macroColumns = new ArrayList<>();
		for (IOObject set : elements(result.getElementAt(1))) {
			macroColumns.add(((ExampleSet) set).getAttributes().allAttributes().next().getName());
		}
		assertEquals(List.of("col_b", "col_a", "col_c"), macroColumns);
	}

	@Test
	void refusesToLoopOverGroupsWithoutLicence() {
		// The after-each reset leaves the licence off here, so the group loop refuses.
		UserError error = assertThrows(UserError.class, () -> run(folder, GROUPS, csv("g,v", "a,1")));
		assertEquals("toolkit.license_exceeded_functionality", error.getErrorIdentifier());
	}

	@Test
	void loopsOverAnIndexedObjectWithIndexMacros() throws Exception {
		Toolkit.licensed(true);
		// Each key gives the region as a string and the year as a number, each at its column's
		// position, with the unused slot null or 0.
		IndexedIOObjectsCollection index = new IndexedIOObjectsCollection(new String[] { "Region", "Year" },
				new int[] { Ontology.NOMINAL, Ontology.INTEGER });
		index.put(new IndexedIOObjectKey(new String[] { "north", null }, new double[] { 0, 2020 }), Launcher.set("a", 1));
		index.put(new IndexedIOObjectKey(new String[] { "south", null }, new double[] { 0, 2021 }), Launcher.set("a", 2));
		// The subprocess passes each indexed entry on to collector 1. It also builds one example
		// whose attribute is named by the region macro and whose value is the year macro.
		String process = "<process>" + op("loop", "loops.LoopIndexOperator", PARALLEL_OFF + "<process>" + sequence("seq", 1, "%{year}", "%{region}")
				+ connect("", "object", "", "output collector 1") + connect("seq", "example set", "", "output collector 2") + "</process>")
				+ connect("", "input 1", "loop", "indexed object") + connect("loop", "output collector 1", "", "result 1")
				+ connect("loop", "output collector 2", "", "result 2") + "</process>";
		// The same process and index run unlicensed first to check the refusal, then licensed for
		// the serial and parallel runs.
		Toolkit.licensed(false);
		UserError unlicensed = assertThrows(UserError.class, () -> runOn(process, index));
		assertEquals("toolkit.license_exceeded_functionality", unlicensed.getErrorIdentifier());
		Toolkit.licensed(true);
		for (String parallel : new String[] { "false", "true" }) {
			IOContainer result = runOn(process.replace(PARALLEL_OFF, param("enable_parallel_execution", parallel)), index);
			assertEquals(List.of(List.of("1"), List.of("2")), columns(result.getElementAt(0), "a"));
			List<IOObject> years = elements(result.getElementAt(1));
			// The first iteration yields an attribute north holding 2020 and the second south
			// holding 2021, so each iteration saw its own key.
			assertEquals(List.of("2020"), column((ExampleSet) years.get(0), "north"));
			assertEquals(List.of("2021"), column((ExampleSet) years.get(1), "south"));
		}
	}

	@Test
	void groupsAnExampleSetIntoAnIndexedObjectToLoopOver() throws Exception {
		// The grouping operator builds the indexed object from Region and Year, and the loop then
		// reads it exactly as in the test above.
		String process = "<process>" + op("index", "loops.GroupIntoIndexOperator", param("attribute_filter_type", "subset") + param("attributes", "Region|Year"))
				+ op("loop", "loops.LoopIndexOperator", PARALLEL_OFF + "<process>" + sequence("seq", 1, "%{year}", "%{region}")
						+ connect("", "object", "", "output collector 1") + connect("seq", "example set", "", "output collector 2") + "</process>")
				+ connect("", "input 1", "index", "example set") + connect("index", "indexed object", "loop", "indexed object")
				+ connect("loop", "output collector 1", "", "result 1") + connect("loop", "output collector 2", "", "result 2") + "</process>";
		// North with 2020 occurs twice, with v 1 and 3, and forms one group. North with 2021 stays
		// separate, because both columns together form the key.
		String data = csv("Region,Year,v", "north,2020,1", "south,2021,2", "north,2020,3", "north,2021,4");
		UserError unlicensed = assertThrows(UserError.class, () -> run(folder, process, data));
		// Unlicensed, the error is reported against the grouping operator, not the loop after it.
		assertEquals("index", unlicensed.getOperator().getName());
		Toolkit.licensed(true);
		IOContainer result = run(folder, process, data);
		// one entry a group, as the groups first occur, keyed by the region and the year
		assertEquals(List.of(List.of("1", "3"), List.of("2"), List.of("4")), columns(result.getElementAt(0), "v"));
		List<String> macros = new ArrayList<>();
		for (IOObject set : elements(result.getElementAt(1))) {
			String region = ((ExampleSet) set).getAttributes().allAttributes().next().getName();
			// The attribute name carries the region macro and its first value the year macro, so
			// each entry reads back as region and year.
			macros.add(region + " " + column((ExampleSet) set, region).get(0));
		}
		assertEquals(List.of("north 2020", "south 2021", "north 2021"), macros);
	}

	/** //Local/data holds the sets a and c, the collection coll, the process p, the file notes.txt and sub/b. */
	private void fillRepository() throws Exception {
		// The assertions below see the plain file written into data on disk as the repository
		// entry /data/notes.txt, so the repository named Local rests on this test folder.
		Toolkit.repository(folder);
		RepositoryManager repository = RepositoryManager.getInstance(null);
		repository.store(Launcher.set("a", 1), new RepositoryLocation("//Local/data/a"), null);
		repository.store(Launcher.set("b", 2), new RepositoryLocation("//Local/data/sub/b"), null);
		repository.store(Launcher.set("c", 3), new RepositoryLocation("//Local/data/c"), null);
		repository.store(new IOObjectCollection<>(), new RepositoryLocation("//Local/data/coll"), null);
		// createFoldersRecursively returns the data folder, in which the process entry p is
		// created with an empty process.
		new RepositoryLocation("//Local/data").createFoldersRecursively().createProcessEntry("p", "<process/>");
		// This file is written through the file system rather than the repository, to supply a
		// plain file entry next to the stored objects.
		java.nio.file.Files.writeString(folder.resolve("data/notes.txt"), "text");
	}

	private static String repositoryLoop(String parameters) {
		// The three macros build each entry's attribute name in the subprocess. Entry a of type
		// object in folder /data gives /data/a:object, and sub/b gives /data/sub/b:object.
		return "<process>" + op("loop", "loops.LoopRepositoryOperator", param("repository_folder", "//Local/data") + param("enable_macros", true)
				+ param("macro_for_entry_name", "name") + param("macro_for_entry_type", "type") + param("macro_for_folder_name", "folder") + parameters
				+ "<process>" + op("empty", "data.generation.GenerateEmptyDatasetOperator",
						"<list key='attributes'><parameter key='%{folder}/%{name}:%{type}' value='real'/></list>")
				+ connect("", "repository entry", "", "output collector 1") + connect("empty", "example set output", "", "output collector 2")
				+ "</process>")
				+ connect("loop", "output collector 1", "", "result 1") + connect("loop", "output collector 2", "", "result 2") + "</process>";
	}

	/**
	 * Collects the name of the first attribute of each set, which here encodes folder, name and
	 * type.
	 */
	private static List<String> firstAttributes(IOObject collection) {
		List<String> names = new ArrayList<>();
		for (IOObject set : elements(collection)) {
			names.add(((ExampleSet) set).getAttributes().allAttributes().next().getName());
		}
		return names;
	}

	@Test
	void loopsOverTheEntriesOfARepositoryFolderFilteredByNameAndKind() throws Exception {
		Toolkit.licensed(true);
		fillRepository();
		// The name filter matches entry names, not paths, so it keeps a and sub/b and drops c.
		// Coll matches the name, but the ExampleSet type filter drops the collection, and files
		// and processes are excluded.
		IOContainer objects = runOn(repositoryLoop(param("filter_for_entry_name", "[ab]|coll") + param("include_files", false)
				+ param("include_processes", false) + param("enable_object_type_filter", true)
				+ "<enumeration key='filter_list'><parameter key='object_type' value='ExampleSet'/></enumeration>"));
		List<IOObject> sets = elements(objects.getElementAt(0));
		assertEquals(2, sets.size());
		assertEquals(List.of("1"), column((ExampleSet) sets.get(0), "a"));
		assertEquals(List.of("2"), column((ExampleSet) sets.get(1), "b"));
		assertEquals(List.of("/data/a:object", "/data/sub/b:object"), firstAttributes(objects.getElementAt(1)));

		// With objects excluded, only the file notes.txt and the process p remain, and they arrive
		// in that order even with parallel execution.
		IOContainer others = runOn(repositoryLoop(param("include_objects", false) + param("enable_parallel_execution", true)));
		List<IOObject> entries = elements(others.getElementAt(0));
		assertEquals("text", new String(((RepositoryBlobObject) entries.get(0)).openStream().readAllBytes()));
		assertEquals("<process/>", ((ProcessObject) entries.get(1)).getXML());
		assertEquals(List.of("/data/notes.txt:file", "/data/p:process"), firstAttributes(others.getElementAt(1)));

		// The path filter admits every kind but only entries below the sub folder, so b alone is
		// visited.
		IOContainer byPath = runOn(repositoryLoop(param("filter_for_entry_path", "//Local/data/sub/.*")));
		assertEquals(List.of("/data/sub/b:object"), firstAttributes(byPath.getElementAt(1)));
	}

	@Test
	void refusesToLoopOverARepositoryWithoutAnyKindOrLicence() throws Exception {
		fillRepository();
		UserError unlicensed = assertThrows(UserError.class, () -> runOn(repositoryLoop("")));
		assertEquals("toolkit.license_exceeded_functionality", unlicensed.getErrorIdentifier());
		Toolkit.licensed(true);
		// With all three kinds excluded the loop refuses to run. With the type filter on but no
		// types listed, it refuses with a different identifier.
		UserError nothing = assertThrows(UserError.class, () -> runOn(repositoryLoop(param("include_files", false)
				+ param("include_processes", false) + param("include_objects", false))));
		assertEquals("toolkit.includes_missing", nothing.getErrorIdentifier());
		UserError emptyFilter = assertThrows(UserError.class, () -> runOn(repositoryLoop(param("include_files", false)
				+ param("include_processes", false) + param("enable_object_type_filter", true))));
		assertEquals("toolkit.object_filter_is_empty", emptyFilter.getErrorIdentifier());
	}

	/** Builds small example sets for the tests. */
	private static final class Launcher {

		/**
		 * Writes a one-column CSV, with the attribute as header and one value row, to a temporary
		 * file. It reads the file back through the platform Launcher, which this nested class
		 * shadows; hence the fully qualified call.
		 */
		static ExampleSet set(String attribute, double value) throws Exception {
			Path file = java.nio.file.Files.createTempFile("set", ".csv");
			java.nio.file.Files.writeString(file, attribute + "\n" + value + "\n");
			return com.solrevex.Launcher.readCsv(file);
		}
	}
}
