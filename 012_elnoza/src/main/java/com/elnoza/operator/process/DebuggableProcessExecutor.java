package com.elnoza.operator.process;

import com.solrevex.operator.IOContainer;
import com.solrevex.operator.UserError;
import com.solrevex.repository.RepositoryLocation;

import java.util.HashMap;

/**
 * An operator that runs a stored process and keeps the inputs and macros of its last run, so the
 * process can be opened with them for debugging ({@link DebugProcessWizard}).
 */
public interface DebuggableProcessExecutor {

	/** @return the inputs of the last run, or null where none are kept */
	IOContainer getDebugInputs();

	/** @return the macros of the last run, or null where none are kept */
	HashMap<String, String> getDebugMacros();

	/** @return the location of the process run (an operator's parameter) */
	RepositoryLocation getParameterAsRepositoryLocation(String key) throws UserError;
}
