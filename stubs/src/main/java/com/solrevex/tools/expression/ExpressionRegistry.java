/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.expression;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The modules of functions and constants known to expressions. */
public final class ExpressionRegistry {

	public static final ExpressionRegistry INSTANCE = new ExpressionRegistry();

	private final Map<String, ExpressionParserModule> modules = new LinkedHashMap<>();

	private ExpressionRegistry() {}

	/** Adds the module; the functions of a module of the same key are added to it. */
	public synchronized void register(ExpressionParserModule module) {
		ExpressionParserModule known = modules.get(module.getKey());
		if (known == null) {
			modules.put(module.getKey(), module);
		} else {
			List<Function> functions = new ArrayList<>(known.getFunctions());
			functions.addAll(module.getFunctions());
			List<Constant> constants = new ArrayList<>(known.getConstants());
			constants.addAll(module.getConstants());
			modules.put(module.getKey(), new ExpressionParserModule() {

				@Override
				public String getKey() {
					return module.getKey();
				}

				@Override
				public List<Function> getFunctions() {
					return functions;
				}

				@Override
				public List<Constant> getConstants() {
					return constants;
				}
			});
		}
	}

	/** @return the function of that name in any registered module, or null */
	public synchronized Function getFunction(String functionName) {
		for (ExpressionParserModule module : modules.values()) {
			for (Function function : module.getFunctions()) {
				if (function.getFunctionName().equals(functionName)) {
					return function;
				}
			}
		}
		return null;
	}
}
