/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.IOObjectMap;

/**
 * The host's run state: how it was started and its version.
 */
public class SolreVex {

	/** How the host runs. */
	public enum ExecutionMode {
		UI(true, false), COMMAND_LINE(false, true), APPSERVER(false, true), TEST(false, true);

		private final boolean hasMainFrame;
		private final boolean headless;

		ExecutionMode(boolean hasMainFrame, boolean headless) {
			this.hasMainFrame = hasMainFrame;
			this.headless = headless;
		}

		public boolean hasMainFrame() {
			return hasMainFrame;
		}

		public boolean isHeadless() {
			return headless;
		}
	}

	private static ExecutionMode executionMode = ExecutionMode.COMMAND_LINE;
	private static final IOObjectMap GLOBAL_IO_OBJECT_CACHE = new IOObjectMap();

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}

	public static VersionNumber getVersion() {
		return new VersionNumber(9, 10, 0);
	}

	public static IOObjectMap getGlobalIOObjectCache() {
		return GLOBAL_IO_OBJECT_CACHE;
	}
}
