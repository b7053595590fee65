/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.example.Attribute;
import com.solrevex.gui.MainFrame;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import javax.swing.SwingUtilities;

/**
 * Starts the stand-in host: loads the settings, starts every plug-in on the class path, reads the
 * CSV inputs, runs the process and prints its results.
 *
 * <pre>
 * java -cp "target/classes:target/lib/*" com.solrevex.Launcher [--settings FILE] [--gui] PROCESS.xml [INPUT.csv …]
 * </pre>
 */
public class Launcher {

	private static final String PLUGIN_PREFIX = "com/solrevex/extension/PluginInit";

	private static boolean pluginsStarted;

	public static void main(String[] args) {
		List<String> arguments = new ArrayList<>(Arrays.asList(args));
		try {
			if (arguments.size() >= 2 && arguments.get(0).equals("--settings")) {
				ParameterService.init(new File(arguments.get(1)));
				arguments = arguments.subList(2, arguments.size());
			}
			if (!arguments.isEmpty() && arguments.get(0).equals("--gui")) {
				List<Path> inputs = new ArrayList<>();
				for (String input : arguments.subList(Math.min(2, arguments.size()), arguments.size())) {
					inputs.add(Paths.get(input));
				}
				openGui(arguments.size() < 2 ? null : new Process(new String(Files.readAllBytes(Paths.get(arguments.get(1))), StandardCharsets.UTF_8)), inputs);
				return;
			}
			if (arguments.isEmpty()) {
				System.err.println("Usage: Launcher [--settings FILE] [--gui] PROCESS.xml [INPUT.csv ...]");
				System.exit(2);
			}
			List<Path> inputs = new ArrayList<>();
			for (String input : arguments.subList(1, arguments.size())) {
				inputs.add(Paths.get(input));
			}
			String xml = new String(Files.readAllBytes(Paths.get(arguments.get(0))), StandardCharsets.UTF_8);
			IOContainer results = run(new Process(xml), inputs);
			for (IOObject result : results.asList()) {
				System.out.println(result instanceof ExampleSet ? Tools.toTable((ExampleSet) result) : String.valueOf(result));
				System.out.println();
			}
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}

	/** Starts the plug-ins, reads the CSV files and runs the process on them. */
	public static IOContainer run(Process process, List<Path> csvFiles) throws Exception {
		startPlugins();
		List<IOObject> inputs = new ArrayList<>();
		for (Path csvFile : csvFiles) {
			inputs.add(readInput(csvFile));
		}
		return process.run(new IOContainer(inputs));
	}

	/**
	 * Opens the stand-in main window: starts the plug-ins, calls initGui(mainFrame) of each and
	 * shows the process (where given) to run on the CSV files.
	 */
	public static MainFrame openGui(Process process, List<Path> csvFiles) throws Exception {
		SolreVex.setExecutionMode(SolreVex.ExecutionMode.UI);
		startPlugins();
		List<IOObject> inputs = new ArrayList<>();
		for (Path csvFile : csvFiles) {
			inputs.add(readInput(csvFile));
		}
		MainFrame[] mainFrame = new MainFrame[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				mainFrame[0] = new MainFrame();
				for (String className : findPluginClasses()) {
					Class.forName(className).getMethod("initGui", MainFrame.class).invoke(null, mainFrame[0]);
				}
				mainFrame[0].getProcessView().setInputs(new IOContainer(inputs));
				mainFrame[0].setProcess(process == null ? new Process() : process);
				mainFrame[0].showDesktop();
			} catch (Exception e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
		return mainFrame[0];
	}

	/** Calls initPlugin() of every com.solrevex.extension.PluginInit* class on the class path, once. */
	public static synchronized void startPlugins() throws Exception {
		if (pluginsStarted) {
			return;
		}
		pluginsStarted = true;
		for (String className : findPluginClasses()) {
			Class.forName(className).getMethod("initPlugin").invoke(null);
		}
	}

	private static Set<String> findPluginClasses() throws IOException, URISyntaxException {
		Set<String> classNames = new TreeSet<>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File file = new File(entry);
			if (file.isDirectory()) {
				File folder = new File(file, PLUGIN_PREFIX).getParentFile();
				String[] names = folder.list();
				for (String name : names == null ? new String[0] : names) {
					addPluginClass(classNames, "com/solrevex/extension/" + name);
				}
			} else if (file.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(file)) {
					jar.stream().forEach(jarEntry -> addPluginClass(classNames, jarEntry.getName()));
				}
			}
		}
		return classNames;
	}

	private static void addPluginClass(Set<String> classNames, String path) {
		if (path.startsWith(PLUGIN_PREFIX) && path.endsWith(".class") && !path.contains("$")) {
			classNames.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
		}
	}

	/** @return a CSV file as an example set, any other file (e.g. a request body) as a file object */
	private static IOObject readInput(Path file) throws IOException {
		return file.toString().endsWith(".csv") ? readCsv(file) : new com.solrevex.operator.nio.file.SimpleFileObject(file.toFile());
	}

	/**
	 * Reads a CSV file with a header row into an example set. A column whose values all parse as
	 * numbers is real; otherwise it is nominal, binominal where it holds at most two values. Empty
	 * fields are missing values. A header "name:role" gives the column that special role.
	 */
	public static ExampleSet readCsv(Path file) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
		lines.removeIf(line -> line.trim().isEmpty());
		if (lines.isEmpty()) {
			throw new IOException("Empty CSV file: " + file);
		}
		List<String> header = splitCsvLine(lines.get(0));
		List<List<String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			rows.add(splitCsvLine(line));
		}
		Attribute[] attributes = new Attribute[header.size()];
		for (int column = 0; column < header.size(); column++) {
			boolean numeric = true;
			Set<String> values = new HashSet<>();
			for (List<String> row : rows) {
				String value = column < row.size() ? row.get(column) : "";
				if (!value.isEmpty()) {
					values.add(value);
					numeric &= isNumber(value);
				}
			}
			int type = numeric ? Ontology.REAL : values.size() <= 2 ? Ontology.BINOMINAL : Ontology.POLYNOMINAL;
			attributes[column] = AttributeFactory.createAttribute(header.get(column), type);
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (List<String> row : rows) {
			double[] data = new double[attributes.length];
			for (int column = 0; column < attributes.length; column++) {
				String value = column < row.size() ? row.get(column) : "";
				if (value.isEmpty()) {
					data[column] = Double.NaN;
				} else if (attributes[column].isNominal()) {
					data[column] = attributes[column].getMapping().mapString(value);
				} else {
					data[column] = Double.parseDouble(value);
				}
			}
			table.addDataRow(new DoubleArrayDataRow(data));
		}
		ExampleSet exampleSet = table.createExampleSet();
		for (Attribute attribute : attributes) {
			// a header "name:role" (e.g. "w:weight") gives the column that special role
			int colon = attribute.getName().lastIndexOf(':');
			if (colon > 0) {
				String role = attribute.getName().substring(colon + 1);
				attribute.setName(attribute.getName().substring(0, colon));
				exampleSet.getAttributes().setSpecialAttribute(attribute, role);
			}
		}
		exampleSet.setSource(file.getFileName().toString());
		return exampleSet;
	}

	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Splits a CSV line at commas outside double quotes; "" inside quotes is a quote. */
	private static List<String> splitCsvLine(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}
}
