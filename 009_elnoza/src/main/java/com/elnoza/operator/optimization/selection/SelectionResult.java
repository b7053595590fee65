/*
 * Holds an individual's fitness, which is either a performance vector or the exception raised
 * while evaluating it. Ordering places every error below any successful result, and two errors
 * tie. Only when both results succeed does their performance vectors' own comparison decide.
 */
package com.elnoza.operator.optimization.selection;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.performance.PerformanceVector;

public class SelectionResult implements Comparable<SelectionResult> {

	PerformanceVector performanceVector;
	OperatorException operatorException;

	public SelectionResult(OperatorException operatorException) {
		this.operatorException = operatorException;
	}

	public SelectionResult(PerformanceVector performanceVector) {
		this.performanceVector = performanceVector;
	}


	@Override
	public int compareTo(SelectionResult o) {
		if (this.isError() && o.isError()) {
			return 0;
		} else if (this.isError()) {
			return -1;
		} else if (o.isError()) {
			return 1;
		} else {
			return performanceVector.compareTo(o.performanceVector);
		}

	}

	public boolean isError() {
		return operatorException != null;
	}
}
