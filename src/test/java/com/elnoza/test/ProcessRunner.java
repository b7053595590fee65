/*
 * Runs process XML for tests in three ways: in this JVM through Launcher.run on CSV files written
 * to a folder, in this JVM on objects already made, and as a separate JVM through launch, which
 * returns what it printed. logged collects the root log messages during a call, and csv builds the
 * CSV texts the other helpers write. Input files are named input1.csv, input2.csv and so on in
 * argument order, so a later call on the same folder overwrites them.
 */
package com.elnoza.test;

import com.solrevex.Launcher;
import com.solrevex.Process;
import com.solrevex.operator.IOContainer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a process XML on CSV texts the way the launcher does: plug-ins started, CSV files read.
 */
public final class ProcessRunner {

	private ProcessRunner() {}

	public static IOContainer run(Path folder, String processXml, String... csvTexts) throws Exception {
		List<Path> inputs = new ArrayList<>();
		for (int i = 0; i < csvTexts.length; i++) {
			// Numbering starts at 1: csvTexts[0] goes to input1.csv.
			inputs.add(Files.writeString(folder.resolve("input" + (i + 1) + ".csv"), csvTexts[i]));
		}
		return Launcher.run(new Process(processXml), inputs);
	}

	/** Runs a process XML on the objects as its inputs, the plug-ins started as the launcher does. */
	public static IOContainer runOn(String processXml, com.solrevex.operator.IOObject... inputs) throws Exception {
		Launcher.startPlugins();
		return new Process(processXml).run(new IOContainer(inputs));
	}

	/**
	 * Runs the launcher as a program on a process XML (with a settings file where given) and the CSV
	 * texts; fails unless it ends within a minute with status 0.
	 *
	 * @return what it printed
	 */
	public static String launch(Path folder, String settings, String processXml, String... csvTexts) throws Exception {
		// The child runs the java executable and class path of the test JVM, with Launcher as the
		// main class, so it sees the same classes as the test.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Launcher.class.getName()));
		if (settings != null) {
			// The settings option comes before the process file, and the CSV files follow it in
			// order.
			command.addAll(List.of("--settings", Files.writeString(folder.resolve("settings.properties"), settings).toString()));
		}
		command.add(Files.writeString(folder.resolve("process.xml"), processXml).toString());
		for (int i = 0; i < csvTexts.length; i++) {
			command.add(Files.writeString(folder.resolve("input" + (i + 1) + ".csv"), csvTexts[i]).toString());
		}
		Path output = folder.resolve("output.txt");
		// Standard output goes to output.txt, to be read after the child ends; standard error is
		// discarded, so a failure message shows only what was printed to standard output.
		java.lang.Process launcher = new ProcessBuilder(command).redirectOutput(output.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		boolean ended = launcher.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
		// destroyForcibly runs in every case, ending a child that is still running after the
		// timeout; exitValue is read only when ended is true, since the || stops early, and it
		// would throw on a process that has not ended.
		launcher.destroyForcibly();
		if (!ended || launcher.exitValue() != 0) {
			throw new AssertionError("The launcher did not end with status 0: " + Files.readString(output));
		}
		return Files.readString(output);
	}

	/** @return the messages the host's root log got while the call ran */
	public static List<String> logged(java.util.concurrent.Callable<?> call) throws Exception {
		List<String> messages = new ArrayList<>();
		// The handler keeps only record.getMessage(), the raw message without formatting or level.
		java.util.logging.Handler handler = new java.util.logging.Handler() {

			@Override
			public void publish(java.util.logging.LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {}

			@Override
			public void close() {}
		};
		com.solrevex.tools.LogService.getRoot().addHandler(handler);
		try {
			call.call();
		} finally {
			com.solrevex.tools.LogService.getRoot().removeHandler(handler);
		}
		return messages;
	}

	/** A CSV text of a header and the rows. */
	public static String csv(String header, Object... rows) {
		// Example: csv("x", 1, 2) gives "x\n1\n2\n"; each row is written with its toString, so one
		// string can carry a whole row with its commas.
		StringBuilder builder = new StringBuilder(header);
		for (Object row : rows) {
			builder.append('\n').append(row);
		}
		return builder.append('\n').toString();
	}
}
