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

	private final List<ExecutionUnit> subprocesses = new ArrayList<>();

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		for (String subprocessName : subprocessNames) {
			subprocesses.add(new ExecutionUnit(this, subprocessName));
		}
	}

	protected InputPorts createInnerSinks(PortOwner portOwner) {
		return new InputPorts(portOwner);
	}

	protected OutputPorts createInnerSources(PortOwner portOwner) {
		return new OutputPorts(portOwner);
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses.get(index);
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.size();
	}

	public List<ExecutionUnit> getSubprocesses() {
		return new ArrayList<>(subprocesses);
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
		for (ExecutionUnit subprocess : getSubprocesses()) {
			subprocess.execute();
		}
	}

	/** @return whether the user may add and remove subprocesses; the process XML may then hold more */
	public boolean areSubprocessesExtendable() {
		return false;
	}

	/** Makes the subprocess that {@link #addSubprocess(int)} inserts. */
	protected ExecutionUnit createSubprocess(int index) {
		return new ExecutionUnit(this, "Subprocess " + (index + 1));
	}

	/** Inserts a new subprocess at the index. */
	public ExecutionUnit addSubprocess(int index) {
		ExecutionUnit subprocess = createSubprocess(index);
		subprocesses.add(index, subprocess);
		return subprocess;
	}

	public ExecutionUnit removeSubprocess(int index) {
		return subprocesses.remove(index);
	}
}
