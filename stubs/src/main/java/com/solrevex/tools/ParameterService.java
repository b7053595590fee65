/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

import com.solrevex.parameter.ParameterType;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the host: registered parameter types with their values, read from and saved to
 * a properties file.
 */
public class ParameterService {

	private static final Map<String, ParameterType> TYPES = new LinkedHashMap<>();
	private static final Properties VALUES = new Properties();
	private static File settingsFile;

	/** Loads the settings file; its values take the place of earlier ones, and saving writes it. */
	public static void init(File file) throws IOException {
		settingsFile = file;
		try (Reader reader = new FileReader(file)) {
			VALUES.load(reader);
		}
	}

	public static void registerParameter(ParameterType type) {
		registerParameter(type, null);
	}

	public static void registerParameter(ParameterType type, String group) {
		TYPES.put(type.getKey(), type);
	}

	public static ParameterType getParameterType(String key) {
		return TYPES.get(key);
	}

	/**
	 * @return the value set, else the default of the registered type, else "" for a registered
	 *         type, else null
	 */
	public static String getParameterValue(String key) {
		String value = VALUES.getProperty(key);
		if (value == null && TYPES.containsKey(key)) {
			value = TYPES.get(key).getDefaultValueAsString();
			return value == null ? "" : value;
		}
		return value;
	}

	public static void setParameterValue(String key, String value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.setProperty(key, value);
		}
	}

	/** Writes the values to the settings file, where one was loaded. */
	public static void saveParameters() {
		if (settingsFile != null) {
			try (Writer writer = new FileWriter(settingsFile)) {
				VALUES.store(writer, null);
			} catch (IOException e) {
				LogService.getRoot().warning("Cannot save settings: " + e.getMessage());
			}
		}
	}

	public static Properties getAllValues() {
		return VALUES;
	}
}
