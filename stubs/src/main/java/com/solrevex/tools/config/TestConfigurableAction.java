/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;

/**
 * Tests a configuration, for example whether a connection reaches its server.
 */
public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
