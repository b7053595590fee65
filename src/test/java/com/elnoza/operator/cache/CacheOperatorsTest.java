/*
 * Runs the cache operators as in-memory processes, passing the sequence start in macro v. The
 * caching chain wraps one or two sequence generators, and its result shows whether a run
 * recomputed or was served from the cache. Because the cache folder is static and shared by every
 * test in the class, each test uses its own cache names. The licence is switched off after each
 * test; retrieving and clearing need it, and so does caching more than one object.
 */
package com.elnoza.operator.cache;

import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnoza.test.ProcessRunner;
import com.elnoza.test.Toolkit;
import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.ParameterService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheOperatorsTest {

	/**
	 * Static, so one folder is created for the whole class and cache entries survive from one test
	 * to the next.
	 */
	@TempDir
	static Path cacheFolder;

	@BeforeAll
	static void cacheInTheTestFolder() throws Exception {
		// Plugins must be started before the data directory setting is read by the cache code.
		Launcher.startPlugins();
		ParameterService.setParameterValue("rmx_toolkit.data_directory", cacheFolder.toString());
	}

	@AfterEach
	void unlicensed() throws Exception {
		Toolkit.licensed(false);
	}

	/** Caches two examples counting from %{v} (and, with a second output, from %{v} + 10). */
	private static String caching(String name, String parameters, boolean twoOutputs) {
		return op("cache", "cache.CachingOperator", param("cache_name", name) + parameters + "<process>" + sequence("seq", 2, "%{v}", "x")
				+ connect("seq", "example set", "", "output 1")
				+ (twoOutputs ? sequence("seq2", 1, "1%{v}", "y") + connect("seq2", "example set", "", "output 2") : "") + "</process>")
				+ connect("cache", "output 1", "", "result 1") + (twoOutputs ? connect("cache", "output 2", "", "result 2") : "");
	}

	/**
	 * The macro is added after parsing and before the run, so %{v} in the chain resolves to this
	 * value; the run starts from an empty input container.
	 */
	private static IOContainer run(String operators, String v) throws Exception {
		Process process = new Process("<process>" + operators + "</process>");
		process.getMacroHandler().addMacro("v", v);
		return process.run(new IOContainer());
	}

	private static List<String> x(IOContainer result) {
		return column((ExampleSet) result.getElementAt(0), "x");
	}

	@Test
	void aSecondRunIsServedFromTheCacheUnlessADependencyChanged() throws Exception {
		assertEquals(List.of("1", "2"), x(run(caching("first", "", false), "1")));
		assertEquals(List.of("1", "2"), x(run(caching("first", "", false), "5")));
		String dependent = caching("second", "<enumeration key='cache_dependencies'><parameter key='d' value='v'/></enumeration>", false);
		assertEquals(List.of("1", "2"), x(run(dependent, "1")));
		assertEquals(List.of("5", "6"), x(run(dependent, "5")));
		assertEquals(List.of("1", "2"), x(run(dependent, "1")));
	}

	@Test
	void unlicensedMoreThanOneCachedObjectIsMadeAgainEachRun() throws Exception {
		assertEquals(List.of("1", "2"), x(run(caching("trial", "", true), "1")));
		IOContainer second = run(caching("trial", "", true), "5");
		assertEquals(List.of("5", "6"), x(second));
		assertEquals(List.of("15"), column((ExampleSet) second.getElementAt(1), "y"));
		Toolkit.licensed(true);
		assertEquals(List.of("5", "6"), x(run(caching("trial", "", true), "7")));
	}

	@Test
	void theLauncherEndsAfterCaching(@TempDir Path folder) throws Exception {
		// The process runs through the launcher with its own data directory; the expected output
		// ends with the CSV of x (1 and 2) and a trailing blank line.
		String output = ProcessRunner.launch(folder, "rmx_toolkit.data_directory=" + folder, "<process>" + caching("ends", "", false)
				+ "<context><macro key='v' value='1'/></context></process>");
		assertTrue(output.endsWith("x\n1\n2\n\n"), output);
	}

	/**
	 * Retrieves the "shared" entry into result 2; tests reuse this string with replace to change
	 * the cache name, the result port or the parameters.
	 */
	private static final String RETRIEVE = op("retrieve", "cache.RetrieveCacheOperator", param("cache_name", "shared"))
			+ connect("retrieve", "output 1", "", "result 2");

	@Test
	void retrievesAndClearsACache() throws Exception {
		Toolkit.licensed(true);
		// Caching and retrieval happen in one process, so result 2 already holds the freshly
		// stored 3,4.
		IOContainer stored = run(caching("shared", "", false) + RETRIEVE, "3");
		assertEquals(List.of("3", "4"), column((ExampleSet) stored.getElementAt(1), "x"));
		// A separate run with v=0 still gets 3,4, because the entry outlives the process that
		// stored it.
		assertEquals(List.of("3", "4"), column((ExampleSet) run(RETRIEVE.replace("result 2", "result 1"), "0").getElementAt(0), "x"));
		// an entry of two objects comes back whole
		run(caching("pair", "", true), "3");
		// The second output is wired to result 3; its y of 13 comes from the v=3 caching run.
		IOContainer pair = run(RETRIEVE.replace("shared", "pair") + connect("retrieve", "output 2", "", "result 3"), "0");
		assertEquals(List.of("13"), column((ExampleSet) pair.getElementAt(1), "y"));

		run(op("clear", "cache.ClearCacheOperator", param("cache_name", "shared")), "0");
		UserError miss = assertThrows(UserError.class, () -> run(RETRIEVE, "0"));
		assertEquals("toolkit.cache_miss", miss.getErrorIdentifier());
		// The replace appends throw_error_on_miss=false right after the cache_name parameter; a
		// miss then yields an empty result container instead of an error.
		assertEquals(0, run(RETRIEVE.replace("'shared'/>", "'shared'/>" + param("throw_error_on_miss", false)), "0").size());
	}

	@Test
	void retrievesTheCacheOfAStoredProcess(@TempDir Path repository) throws Exception {
		Toolkit.licensed(true);
		Toolkit.repository(repository);
		new RepositoryLocation("//Local/procs").createFoldersRecursively().createProcessEntry("cacher",
				"<process>" + caching("stored", "", false) + "<context><macro key='v' value='4'/></context></process>");
		// Running the stored process from its repository location stores the cache under that
		// process.
		new RepositoryProcessLocation(new RepositoryLocation("//Local/procs/cacher")).load(null).run(new IOContainer());
		String retrieve = op("retrieve", "cache.RetrieveCacheOperator", param("cache_name", "stored") + param("caching_process", "%{from}"))
				+ connect("retrieve", "output 1", "", "result 1");
		// caching_process names the stored process whose cache is read; a location with no cache
		// gives the same miss error as a missing name.
		assertEquals(List.of("4", "5"), x(run(retrieve.replace("%{from}", "//Local/procs/cacher"), "0")));
		UserError miss = assertThrows(UserError.class, () -> run(retrieve.replace("%{from}", "//Local/procs/none"), "0"));
		assertEquals("toolkit.cache_miss", miss.getErrorIdentifier());
	}

	@Test
	void refusesToRetrieveOrClearWithoutLicence() {
		// Both operators fail on the licence check before any cache lookup.
		UserError retrieve = assertThrows(UserError.class, () -> run(RETRIEVE, "0"));
		assertEquals("toolkit.license_exceeded_functionality", retrieve.getErrorIdentifier());
		UserError clear = assertThrows(UserError.class, () -> run(op("clear", "cache.ClearCacheOperator", param("cache_name", "x")), "0"));
		assertEquals("toolkit.license_exceeded_functionality", clear.getErrorIdentifier());
	}
}
