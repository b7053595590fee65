/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

/**
 * Runs the meta data rules of the operators of a subprocess, in order.
 */
public class SubprocessTransformRule implements MDTransformationRule {

	private final ExecutionUnit subprocess;

	public SubprocessTransformRule(ExecutionUnit subprocess) {
		this.subprocess = subprocess;
	}

	@Override
	public void transformMD() {
		for (Operator operator : subprocess.getOperators()) {
			operator.getTransformer().transformMetaData();
		}
	}
}
