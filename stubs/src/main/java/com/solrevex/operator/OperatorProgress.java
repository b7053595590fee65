/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * The progress of a running operator: completed steps of a total. Where asked to, each step
 * checks whether the process was asked to stop.
 */
public class OperatorProgress {

	private final Operator operator;
	private int total;
	private int completed;
	private boolean checkForStop;

	public OperatorProgress(Operator operator) {
		this.operator = operator;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setCheckForStop(boolean checkForStop) {
		this.checkForStop = checkForStop;
	}

	/** @throws ProcessStoppedException where stop checks are on and the process was asked to stop */
	public void setCompleted(int completed) throws ProcessStoppedException {
		this.completed = completed;
		if (checkForStop) {
			operator.checkForStop();
		}
	}

	public void complete() {
		completed = total;
	}
}
