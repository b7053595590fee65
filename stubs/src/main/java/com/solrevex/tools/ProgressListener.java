/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.tools;

/**
 * Told how far a long task has come.
 */
public interface ProgressListener {

	void setTotal(int total);

	void setCompleted(int completed);

	void complete();

	/** Shows what the task is doing. */
	default void setMessage(String message) {}
}
