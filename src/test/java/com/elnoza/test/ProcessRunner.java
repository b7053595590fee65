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
			inputs.add(Files.writeString(folder.resolve("input" + (i + 1) + ".csv"), csvTexts[i]));
		}
		return Launcher.run(new Process(processXml), inputs);
	}

	/** Runs a process XML on the objects as its inputs, the plug-ins started as the launcher does. */
	public static IOContainer runOn(String processXml, com.solrevex.operator.IOObject... inputs) throws Exception {
		Launcher.startPlugins();
		return new Process(processXml).run(new IOContainer(inputs));
	}

	/** A CSV text of a header and the rows. */
	public static String csv(String header, Object... rows) {
		StringBuilder builder = new StringBuilder(header);
		for (Object row : rows) {
			builder.append('\n').append(row);
		}
		return builder.append('\n').toString();
	}
}
