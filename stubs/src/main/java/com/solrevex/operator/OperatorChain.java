/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An operator holding subprocesses of other operators; by default it runs them in order.
 */
public abstract class OperatorChain extends Operator {

	private final ExecutionUnit[] subprocesses;

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		subprocesses = new ExecutionUnit[subprocessNames.length];
		for (int i = 0; i < subprocessNames.length; i++) {
			subprocesses[i] = new ExecutionUnit(this, subprocessNames[i]);
		}
	}

	protected InputPorts createInnerSinks(PortOwner portOwner) {
		return new InputPorts(portOwner);
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new OutputPorts(portOwner);
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses[index];
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.length;
	}

	public List<ExecutionUnit> getSubprocesses() {
		return Arrays.asList(subprocesses);
	}

	/** @return all operators inside, at any depth */
	public List<Operator> getAllInnerOperators() {
		List<Operator> result = new ArrayList<>();
		for (ExecutionUnit subprocess : subprocesses) {
			for (Operator operator : subprocess.getOperators()) {
				result.add(operator);
				if (operator instanceof OperatorChain) {
					result.addAll(((OperatorChain) operator).getAllInnerOperators());
				}
			}
		}
		return result;
	}

	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit subprocess : subprocesses) {
			subprocess.execute();
		}
	}
}
