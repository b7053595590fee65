/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;

import java.util.ArrayList;
import java.util.List;

/**
 * A subprocess of an operator chain: its operators in order, the inner sources that feed them
 * and the inner sinks that take their results.
 */
public class ExecutionUnit {

	private final OperatorChain enclosingOperator;
	private String name;
	private final List<Operator> operators = new ArrayList<>();
	private final InputPorts innerSinks;
	private final OutputPorts innerSources;

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.enclosingOperator = enclosingOperator;
		this.name = name;
		PortOwner owner = new PortOwner() {

			@Override
			public Operator getOperator() {
				return enclosingOperator;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public ExecutionUnit getConnectionContext() {
				return ExecutionUnit.this;
			}
		};
		this.innerSinks = enclosingOperator.createInnerSinks(owner);
		this.innerSources = enclosingOperator.createInnerSources(owner);
	}

	public String getName() {
		return name;
	}

	public OperatorChain getEnclosingOperator() {
		return enclosingOperator;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public List<Operator> getOperators() {
		return new ArrayList<>(operators);
	}

	public int getNumberOfOperators() {
		return operators.size();
	}

	public void addOperator(Operator operator) {
		operators.add(operator);
		operator.setEnclosingProcess(this);
	}

	public void removeOperator(Operator operator) {
		operators.remove(operator);
		operator.setEnclosingProcess(null);
	}

	/** Runs the enabled operators in order; the inner sinks first forget earlier results. */
	public void execute() throws OperatorException {
		innerSinks.clear();
		for (Operator operator : operators) {
			if (operator.isEnabled()) {
				operator.execute();
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}
}
