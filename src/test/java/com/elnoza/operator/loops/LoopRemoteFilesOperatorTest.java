/*
 * Tests the remote-file loop operator against an FTP and an SFTP server that both serve one shared
 * temporary root. Before any test, four small files are written under root/loop, and each file's
 * content is its own relative path. That way a looped file object can be checked by both its name
 * and where it came from. loop builds the process XML, and files runs it licensed and returns
 * sorted "name=content" pairs, so the order of parallel execution never affects an assertion.
 */
package com.elnoza.operator.loops;

import static com.elnoza.test.ProcessRunner.runOn;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.elements;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static com.elnoza.test.Toolkit.sequence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elnoza.objects.files.RemoteFileObject;
import com.elnoza.test.RemoteFileServers;
import com.elnoza.test.Toolkit;
import com.solrevex.Launcher;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loops over the files of an FTP and an SFTP server running on this machine.
 */
class LoopRemoteFilesOperatorTest {

	@TempDir
	static Path root;

	/**
	 * A fresh directory per test, holding only the local CSV files that list paths for the
	 * reference set.
	 */
	@TempDir
	Path local;

	private static RemoteFileServers servers;

	@BeforeAll
	static void startServers() throws Exception {
		Launcher.startPlugins();
		servers = new RemoteFileServers(root);
		// Each file holds its relative path: sub/c.csv contains "sub/c.csv", which is why results
		// read "c.csv=sub/c.csv".
		for (String file : new String[] { "a.csv", "b.txt", "sub/c.csv", "sub/d.txt" }) {
			Path path = root.resolve("loop/" + file);
			// Creates the sub folder before the first file inside it; this does nothing when the
			// folder already exists.
			Files.createDirectories(path.getParent());
			Files.writeString(path, file);
		}
	}

	@AfterAll
	static void stopServers() throws Exception {
		servers.close();
	}

	@AfterEach
	void unlicense() throws Exception {
		// Resets the licence after every test, so the unlicensed assertion never sees a licence
		// left on by an earlier test.
		Toolkit.licensed(false);
	}

	/**
	 * Inside the loop, each file object goes to output collector 2, which the outer process wires
	 * to result 1; input 1 feeds the loop's reference set. The directory parameter has to render
	 * as value='loop', because one test swaps that exact text to point at a missing folder.
	 */
	private static String loop(String connection, String parameters) {
		return "<process>" + op("loop", "loops.LoopRemoteFilesOperator", param("connection", connection) + param("directory", "loop")
				+ parameters + "<process>" + sequence("seq", 1, 0, "x") + connect("seq", "example set", "", "output collector 1")
				+ connect("", "file object", "", "output collector 2") + "</process>")
				+ connect("", "input 1", "loop", "reference set") + connect("loop", "output collector 2", "", "result 1") + "</process>";
	}

	/** @return the sorted names of the looped files and the content of each */
	private static List<String> files(String process, IOObject... inputs) throws Exception {
		// Licenses the run; only the @AfterEach hook turns the licence off again.
		Toolkit.licensed(true);
		List<String> names = new java.util.ArrayList<>();
		// Flattens the collection at result 1; every element is expected to be a RemoteFileObject,
		// or the cast fails.
		for (IOObject file : elements(runOn(process, inputs).getElementAt(0))) {
			RemoteFileObject remote = (RemoteFileObject) file;
			names.add(remote.getFilename() + "=" + new String(remote.openStream().readAllBytes()));
		}
		// Sorting makes the parallel and sequential runs comparable: "a.csv=a.csv" always sorts
		// before "c.csv=sub/c.csv".
		return names.stream().sorted().collect(Collectors.toList());
	}

	@Test
	void scansByGlobInParallel() throws Exception {
		String parallel = param("enable_parallel_execution", true);
		// "*.csv" finds only the top-level a.csv, while "**.csv" also reaches sub/c.csv.
		assertEquals(List.of("a.csv=a.csv"), files(loop("ftp", parallel + param("filter_by_glob", "*.csv"))));
		assertEquals(List.of("a.csv=a.csv", "c.csv=sub/c.csv"), files(loop("sftp", parallel + param("filter_by_glob", "**.csv"))));
	}

	@Test
	void scansByRegexOneFileAfterTheOther() throws Exception {
		String sequential = param("enable_parallel_execution", false) + param("filter_type", "regex");
		// The regex matches both the top-level b.txt and sub/d.txt.
		assertEquals(List.of("b.txt=b.txt", "d.txt=sub/d.txt"), files(loop("ftp", sequential + param("filter_by_regex", ".*\\.txt"))));
		// The path regex "sub" together with the name regex "c.*" leaves only sub/c.csv.
		assertEquals(List.of("c.csv=sub/c.csv"), files(loop("sftp", param("filter_type", "regex path and name")
				+ param("filter_path_by_regex", "sub") + param("filter_name_by_regex", "c.*"))));
	}

	@Test
	void loopsOverThePathsOfAReferenceSet() throws Exception {
		// The "path" column names two files, and path_attribute makes the loop visit exactly those
		// two.
		Path paths = Files.writeString(local.resolve("paths.csv"), "path\nb.txt\nsub/c.csv\n");
		assertEquals(List.of("b.txt=b.txt", "c.csv=sub/c.csv"),
				files(loop("sftp", param("path_attribute", "path")), Launcher.readCsv(paths)));
	}

	@Test
	void reportsAMissingFolderOrFileAndRefusesWithoutLicence() throws Exception {
		// Calls runOn directly rather than files, so no licence is set and the run must be
		// refused.
		UserError unlicensed = assertThrows(UserError.class, () -> runOn(loop("ftp", "")));
		assertEquals("toolkit.license_exceeded_functionality", unlicensed.getErrorIdentifier());
		UserError missing = assertThrows(UserError.class,
				() -> files(loop("ftp", "").replace("value='loop'", "value='none'")));
		assertEquals("io.directory_not_found", missing.getErrorIdentifier());
		// none.csv does not exist on the server, so resolving it ends the sequential loop in an
		// error.
		Path paths = Files.writeString(local.resolve("paths.csv"), "path\nb.txt\nnone.csv\n");
		UserError missingFile = assertThrows(UserError.class, () -> files(loop("ftp", param("path_attribute", "path")
				+ param("enable_parallel_execution", false)), Launcher.readCsv(paths)));
		assertEquals("toolkit.remote_files.resolve_file", missingFile.getErrorIdentifier());
	}
}
