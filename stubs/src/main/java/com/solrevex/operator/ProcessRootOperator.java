/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.Process;

/**
 * The outermost chain of a process; its inner sources "input N" carry the process's inputs and
 * its inner sinks "result N" take its results.
 */
public class ProcessRootOperator extends OperatorChain {

	private Process process;

	public ProcessRootOperator(OperatorDescription description) {
		super(description, "Main Process");
	}

	public void setProcess(Process process) {
		this.process = process;
	}

	@Override
	public Process getProcess() {
		return process;
	}

	private final java.util.List<com.solrevex.ProcessListener> processListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	public void addProcessListener(com.solrevex.ProcessListener listener) {
		processListeners.add(listener);
	}

	/** Tells the process listeners that the operator started. */
	public void processStartedOperator(Operator op) {
		for (com.solrevex.ProcessListener listener : processListeners) {
			listener.processStartedOperator(process, op);
		}
	}

	/** Tells the process listeners that the operator finished. */
	public void processFinishedOperator(Operator op) {
		for (com.solrevex.ProcessListener listener : processListeners) {
			listener.processFinishedOperator(process, op);
		}
	}
}
