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

	public void addOperator(Operator operator) {
		operators.add(operator);
		operator.setEnclosingProcess(this);
	}

	/** Runs the enabled operators in order; the inner sinks first forget earlier results. */
	public void execute() throws OperatorException {
		innerSinks.clear();
		for (com.solrevex.operator.ports.OutputPort source : innerSources.getAllPorts()) {
			// a source connected straight to a sink hands its data on anew
			if (source.getDestination() != null && source.getDestination().getPorts() == innerSinks) {
				source.getDestination().receive(source.getAnyDataOrNull());
			}
		}
		for (Operator operator : operators) {
			if (operator.isEnabled()) {
				operator.execute();
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Writes the operators and the connections of this subprocess as process XML. */
	void appendXML(StringBuilder xml) {
		for (Operator operator : operators) {
			xml.append(operator.getXML(false));
		}
		List<com.solrevex.operator.ports.OutputPort> sources = new ArrayList<>(innerSources.getAllPorts());
		for (Operator operator : operators) {
			sources.addAll(operator.getOutputPorts().getAllPorts());
		}
		// in the order they were made, so a numbered port is connected after the one that added it
		sources.sort(java.util.Comparator.comparingLong(com.solrevex.operator.ports.OutputPort::getConnectionNumber));
		for (com.solrevex.operator.ports.OutputPort source : sources) {
			com.solrevex.operator.ports.InputPort destination = source.getDestination();
			if (destination == null) {
				continue;
			}
			xml.append("<connect");
			if (!innerSources.containsPort(source)) {
				xml.append(" from_op=\"").append(Operator.escapeXML(source.getPorts().getOwner().getOperator().getName())).append('"');
			}
			xml.append(" from_port=\"").append(Operator.escapeXML(source.getName())).append('"');
			if (!innerSinks.containsPort(destination)) {
				xml.append(" to_op=\"").append(Operator.escapeXML(destination.getPorts().getOwner().getOperator().getName())).append('"');
			}
			xml.append(" to_port=\"").append(Operator.escapeXML(destination.getName())).append("\"/>\n");
		}
	}
}
