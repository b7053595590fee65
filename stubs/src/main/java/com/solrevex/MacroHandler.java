/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The macros of a process: named values that replace %{name} in parameter values.
 */
public class MacroHandler {

	private static final Pattern MACRO = Pattern.compile("%\\{([^}]+)\\}");

	private final Map<String, String> macros = new LinkedHashMap<>();

	public synchronized void addMacro(String name, String value) {
		if (value == null) {
			macros.remove(name);
		} else {
			macros.put(name, value);
		}
	}

	public synchronized void removeMacro(String name) {
		macros.remove(name);
	}

	/** @return the value, or null where the macro is not defined */
	public synchronized String getMacro(String name) {
		return macros.get(name);
	}

	/** @return the names of the macros that the host defines for every run */
	public String[] getAllPredefinedMacros() {
		return new String[] { Process.MACRO_PROCESS_START, Process.MACRO_PROCESS_NAME };
	}

	public synchronized Iterator<String> getDefinedMacroNames() {
		return new LinkedHashMap<>(macros).keySet().iterator();
	}

	/** Replaces each %{name} of a defined macro by its value; others stay. */
	public synchronized String resolveMacros(String text) {
		Matcher matcher = MACRO.matcher(text);
		StringBuilder result = new StringBuilder();
		while (matcher.find()) {
			String value = macros.get(matcher.group(1));
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
