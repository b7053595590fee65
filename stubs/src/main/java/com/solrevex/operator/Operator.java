/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.Process;
import com.solrevex.gui.wizards.ConfigurationListener;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A step of a process: it reads its input ports, works by its parameters and delivers to its
 * output ports.
 */
public abstract class Operator implements ConfigurationListener, ParameterHandler {

	private final OperatorDescription operatorDescription;
	private String name;
	private Parameters parameters = new Parameters();
	private final MDTransformer transformer = new MDTransformer();
	private ExecutionUnit enclosingExecutionUnit;
	private boolean enabled = true;

	private final PortOwner portOwner = new PortOwner() {

		@Override
		public Operator getOperator() {
			return Operator.this;
		}

		@Override
		public String getName() {
			return Operator.this.getName();
		}

		@Override
		public ExecutionUnit getConnectionContext() {
			return enclosingExecutionUnit;
		}
	};

	private final InputPorts inputPorts;
	private final OutputPorts outputPorts;

	public Operator(OperatorDescription description) {
		this.operatorDescription = description;
		this.name = description == null ? getClass().getSimpleName() : description.getName();
		this.inputPorts = createInputPorts(portOwner);
		this.outputPorts = createOutputPorts(portOwner);
	}

	protected InputPorts createInputPorts(PortOwner portOwner) {
		return new InputPorts(portOwner);
	}

	protected OutputPorts createOutputPorts(PortOwner portOwner) {
		return new OutputPorts(portOwner);
	}

	/** The work of the operator. */
	public void doWork() throws OperatorException {}

	/** Forgets what the output ports delivered before and runs {@link #doWork()}. */
	public void execute() throws OperatorException {
		outputPorts.clear();
		checkForStop();
		doWork();
	}

	public OperatorDescription getOperatorDescription() {
		return operatorDescription;
	}

	public String getName() {
		return name;
	}

	public void rename(String newName) {
		this.name = newName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public PortOwner getPortOwner() {
		return portOwner;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public ExecutionUnit getExecutionUnit() {
		return enclosingExecutionUnit;
	}

	/** Places the operator into a subprocess; called by {@link ExecutionUnit#addOperator}. */
	void setEnclosingProcess(ExecutionUnit executionUnit) {
		this.enclosingExecutionUnit = executionUnit;
	}

	/** @return the chain whose subprocess holds this operator, or null */
	public OperatorChain getParent() {
		return enclosingExecutionUnit == null ? null : enclosingExecutionUnit.getEnclosingOperator();
	}

	public Process getProcess() {
		OperatorChain parent = getParent();
		return parent == null ? null : parent.getProcess();
	}

	public Logger getLogger() {
		return Logger.getLogger(getClass().getName());
	}

	public void logNote(String message) {
		getLogger().fine(message);
	}

	public void logWarning(String message) {
		getLogger().warning(message);
	}

	/** @throws ProcessStoppedException where the process was asked to stop */
	public void checkForStop() throws ProcessStoppedException {
		Process process = getProcess();
		if (process != null && process.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	// parameters

	/** @return the types of this operator's parameters; subclasses add theirs to this list */
	@Override
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	public ParameterType getParameterType(String key) {
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public Parameters getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
	}

	public void setListParameter(String key, List<String[]> list) {
		setParameter(key, ParameterTypeList.transformList2String(list));
	}

	/**
	 * @return the value set, else the default, with the process's macros replaced; null for an
	 *         optional parameter without either
	 * @throws UndefinedParameterError
	 *             for a mandatory parameter without either
	 */
	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		String value = getParameters().getParameterOrNull(key);
		ParameterType type = getParameterType(key);
		if (value == null && type != null) {
			value = type.getDefaultValueAsString();
			if (value == null && !type.isOptional()) {
				throw new UndefinedParameterError(key, this);
			}
		}
		Process process = getProcess();
		return value == null || process == null ? value : process.getMacroHandler().resolveMacros(value);
	}

	@Override
	public boolean isParameterSet(String key) throws UndefinedParameterError {
		return getParameter(key) != null;
	}

	private String getMandatory(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		if (value == null || value.isEmpty()) {
			throw new UndefinedParameterError(key, this);
		}
		return value;
	}

	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameter(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	/** @return the number; for a category parameter the index of the chosen category */
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getMandatory(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			int index = ((ParameterTypeCategory) type).getIndex(value);
			if (index < 0) {
				throw new UndefinedParameterError(key, "Unknown category: " + value);
			}
			return index;
		}
		try {
			return (int) Math.round(Double.parseDouble(value));
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, "Not a number: " + value);
		}
	}

	public long getParameterAsLong(String key) throws UndefinedParameterError {
		String value = getMandatory(key);
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, "Not a number: " + value);
		}
	}

	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		String value = getMandatory(key);
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, "Not a number: " + value);
		}
	}

	/** @return the file the parameter names (a path, absolute or relative to the working directory) */
	public java.io.File getParameterAsFile(String key) throws UserError {
		return new java.io.File(getMandatory(key));
	}

	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	@Override
	public String toString() {
		return name;
	}
}
