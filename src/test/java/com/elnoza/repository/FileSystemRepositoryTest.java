/*
 * Tests that mount temporary folders as named repositories and drive them through repository
 * locations and a one-operator process. Each mount builds the same data layout under the test's
 * own folder and registers the repository with the repository manager, so "//name/..." locations
 * resolve. The tests cover listing by file extension, reading and writing entries, rejecting a
 * foreign serialized class, and storing process results into a project's results folder, with and
 * without versioning. They also cover the errors raised when the process has no project location
 * or the repository is read-only.
 */
package com.elnoza.repository;

import static com.elnoza.test.ProcessRunner.csv;
import static com.elnoza.test.Toolkit.column;
import static com.elnoza.test.Toolkit.connect;
import static com.elnoza.test.Toolkit.op;
import static com.elnoza.test.Toolkit.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;

import java.io.ObjectOutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A repository on a folder of the file system, as the web-app builder's start mounts one: listing,
 * reading and storing entries, and storing results of a process kept in a project.
 */
class FileSystemRepositoryTest {

	/**
	 * JUnit supplies a fresh directory per test, and each test mounts under a different name, so
	 * repositories registered by earlier tests do not clash.
	 */
	@TempDir
	Path folder;

	/**
	 * Writes a single column x holding 1 and 2 to set.csv and reads it back; repeated calls
	 * overwrite the same file.
	 */
	private ExampleSet set() throws Exception {
		return Launcher.readCsv(Files.writeString(folder.resolve("set.csv"), csv("x", 1, 2)));
	}

	/**
	 * Creating directories tolerates an existing data folder, so a test may place files there
	 * before mounting.
	 */
	private FileSystemRepository mount(String name, boolean readOnly) throws Exception {
		Path data = Files.createDirectories(folder.resolve(name + "/data"));
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(data.resolve("a.ioo")))) {
			out.writeObject(set());
		}
		Files.writeString(data.resolve("p.rmp"), "<process/>");
		Files.writeString(data.resolve("notes.txt"), "n");
		Files.writeString(data.resolve("db.conninfo"), "c");
		Files.createDirectories(folder.resolve(name + "/project/processes"));
		// The repository root is folder/name, so "//name/data/a" maps to folder/name/data/a.ioo.
		FileSystemRepository repository = new FileSystemRepository(FileSystems.getDefault(), folder.resolve(name), name, readOnly);
		RepositoryManager.getInstance(null).addRepository(repository);
		return repository;
	}

	@Test
	void listsReadsAndStoresEntries() throws Exception {
		FileSystemRepository repository = mount("files", false);
		assertEquals(List.of("data", "project"), repository.getSubfolders().stream().map(Folder::getName).collect(Collectors.toList()));
		Folder data = repository.getSubfolders().get(0);
		// The expected names show the extension deciding the entry type: .ioo, .conninfo and .rmp
		// are dropped from the name, while the unknown .txt keeps it as a blob. Entries come back
		// sorted by name.
		assertEquals(List.of("a:data", "db:connection", "notes.txt:blob", "p:process"),
				data.getDataEntries().stream().map(entry -> entry.getName() + ":" + entry.getType()).collect(Collectors.toList()));
		ExampleSet read = (ExampleSet) ((IOObjectEntry) new RepositoryLocation("//files/data/a").locateEntry()).retrieveData(null);
		assertEquals(List.of("1", "2"), column(read, "x"));
		assertEquals("<process/>", ((ProcessEntry) new RepositoryLocation("//files/data/p").locateEntry()).retrieveXML());

		data.createIOObjectEntry("b", set(), null, null);
		data.createProcessEntry("q", "<process></process>");
		// The listing is reloaded before the check, so the two entries just created appear
		// alongside the mounted ones.
		data.refresh();
		assertEquals(List.of("a", "b", "db", "notes.txt", "p", "q"), data.getDataEntries().stream().map(DataEntry::getName).collect(Collectors.toList()));
		// Index 1 is "b" in the sorted order a, b, db, notes.txt, p, q.
		assertEquals(List.of("1", "2"), column((ExampleSet) ((IOObjectEntry) data.getDataEntries().get(1)).retrieveData(null), "x"));
		assertTrue(Files.isRegularFile(folder.resolve("files/data/q.rmp")));
	}

	@Test
	void refusesAStoredObjectOfAClassNeitherOfTheJdkNorOfTheExtensions() throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(Files.createDirectories(folder.resolve("foreign/data")).resolve("held.ioo")))) {
			// MutableInt comes from commons-lang, which is neither a JDK class nor one of the
			// extensions, so reading it back must fail with a REJECTED message.
			out.writeObject(new org.apache.commons.lang.mutable.MutableInt(1));
		}
		mount("foreign", true);
		RepositoryException refused = assertThrows(RepositoryException.class,
				() -> ((IOObjectEntry) new RepositoryLocation("//foreign/data/held").locateEntry()).retrieveData(null));
		assertTrue(refused.getMessage().contains("REJECTED"), refused.getMessage());
	}

	/**
	 * Wires process input 1 into the store operator and its through port to result 1; extra
	 * parameters are appended to the operator's own. A null location leaves the process without
	 * one.
	 */
	private IOContainer store(String processLocation, String parameters) throws Exception {
		Launcher.startPlugins();
		Process process = new Process("<process>" + op("store", "io.StoreResultOperator", param("result_name", "out") + parameters)
				+ connect("", "input 1", "store", "input") + connect("store", "through", "", "result 1") + "</process>");
		if (processLocation != null) {
			process.setProcessLocation(new RepositoryProcessLocation(new RepositoryLocation(processLocation)));
		}
		return process.run(new IOContainer(set()));
	}

	@Test
	void storesResultsIntoTheProjectsResultsFolder() throws Exception {
		mount("projects", false);
		// A process at project/processes/run stores its result "out" under
		// project/results/run/out.
		store("//projects/project/processes/run", "");
		ExampleSet stored = (ExampleSet) ((IOObjectEntry) new RepositoryLocation("//projects/project/results/run/out").locateEntry()).retrieveData(null);
		assertEquals(List.of("1", "2"), column(stored, "x"));
		// With versioning, the run folder holds out.ioo plus a folder named by timestamp and
		// comment. The timestamp starts with a digit, so it sorts before "out.ioo".
		store("//projects/project/processes/run", param("enable_versioning", true) + param("comment", "first"));
		try (Stream<Path> versions = Files.list(folder.resolve("projects/project/results/run"))) {
			List<String> names = versions.map(path -> path.getFileName().toString()).sorted().collect(Collectors.toList());
			assertEquals(2, names.size());
			assertEquals("out.ioo", names.get(1));
			assertTrue(names.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d - first"), names.get(0));
			assertTrue(Files.isRegularFile(folder.resolve("projects/project/results/run/" + names.get(0) + "/out.ioo")));
		}
	}

	@Test
	void refusesProcessesOutsideAProjectAndReadOnlyRepositories() throws Exception {
		mount("fixed", true);
		// "fixed" is read-only, yet only the last call, which sits in a project layout, reaches
		// the read-only error; the earlier two fail first on their location.
		assertEquals(317, assertThrows(UserError.class, () -> store(null, "")).getCode());
		assertEquals("toolkit.process_not_in_project_layout",
				assertThrows(UserError.class, () -> store("//fixed/data/run", "")).getErrorIdentifier());
		assertEquals(315, assertThrows(UserError.class, () -> store("//fixed/project/processes/run", "")).getCode());
	}
}
