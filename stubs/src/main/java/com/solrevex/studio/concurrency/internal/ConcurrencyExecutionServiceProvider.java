/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.studio.concurrency.internal;

/**
 * Hands out the host's service for running operator tasks in parallel.
 */
public enum ConcurrencyExecutionServiceProvider {

	INSTANCE;

	private final ConcurrencyExecutionService service = new ConcurrencyExecutionService();

	public ConcurrencyExecutionService getService() {
		return service;
	}
}
