/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.operator.Operator;

/**
 * Told when a process starts and ends and when its operators start and finish.
 */
public interface ProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator op);

	void processFinishedOperator(Process process, Operator op);

	void processEnded(Process process);
}
