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
import com.solrevex.parameter.ParameterTypeStringCategory;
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
		if (getProcess() != null) {
			getProcess().setCurrentOperator(this);
		}
		try {
			doWork();
		} catch (UserError e) {
			// an error raised without naming its operator names the one running
			if (e.getOperator() == null) {
				e.setOperator(this);
			}
			throw e;
		}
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
		fireUpdate();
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
		return resolveMacros(getParameterWithoutMacros(key));
	}

	/** @return the value set, else the default, with macros not yet replaced */
	private String getParameterWithoutMacros(String key) throws UndefinedParameterError {
		String value = getParameters().getParameterOrNull(key);
		ParameterType type = getParameterType(key);
		if (value == null && type != null) {
			value = type.getDefaultValueAsString();
			if (value == null && !type.isOptional()) {
				throw new UndefinedParameterError(key, this);
			}
		}
		return value;
	}

	private String resolveMacros(String value) {
		Process process = getProcess();
		return value == null || process == null ? value : process.getMacroHandler().resolveMacros(value);
	}

	@Override
	public boolean isParameterSet(String key) {
		try {
			return getParameter(key) != null;
		} catch (UndefinedParameterError e) {
			return false;
		}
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
		// a string category read as a number: the index of an offered value
		if (type instanceof ParameterTypeStringCategory && java.util.Arrays.asList(((ParameterTypeStringCategory) type).getValues()).contains(value)) {
			return java.util.Arrays.asList(((ParameterTypeStringCategory) type).getValues()).indexOf(value);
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

	private final OperatorProgress progress = new OperatorProgress(this);

	private final java.util.Map<String, ValueDouble> values = new java.util.LinkedHashMap<>();

	/** Offers a value for logging under its key. */
	public void addValue(ValueDouble value) {
		values.put(value.getKey(), value);
	}

	/** @return the value offered under the key, or null */
	public ValueDouble getValue(String key) {
		return values.get(key);
	}

	public OperatorProgress getProgress() {
		return progress;
	}

	/** @return the file the parameter names (a path, absolute or relative to the working directory) */
	public java.io.File getParameterAsFile(String key) throws UserError {
		return new java.io.File(getMandatory(key));
	}

	/** @return the entries, each value with the macros replaced (after splitting, so a value may hold separators) */
	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		List<String[]> list = ParameterTypeList.transformString2List(getParameterWithoutMacros(key));
		for (String[] entry : list) {
			for (int i = 0; i < entry.length; i++) {
				entry[i] = resolveMacros(entry[i]);
			}
		}
		return list;
	}

	/**
	 * @return the location set, resolved against the folder of the process's location where it is
	 *         relative; null where none is set
	 */
	public com.solrevex.repository.RepositoryLocation getParameterAsRepositoryLocation(String key) throws UserError {
		String location = getParameter(key);
		if (location == null || location.isEmpty()) {
			return null;
		}
		try {
			if (location.startsWith(com.solrevex.repository.RepositoryLocation.REPOSITORY_PREFIX)) {
				return new com.solrevex.repository.RepositoryLocation(location);
			}
			Process process = getProcess();
			com.solrevex.repository.RepositoryLocation processLocation = process == null ? null : process.getRepositoryLocation();
			if (processLocation == null) {
				throw new UserError(this, "repository_location.relative_without_process_location", location);
			}
			return new com.solrevex.repository.RepositoryLocation(processLocation.parent(), location);
		} catch (com.solrevex.repository.MalformedRepositoryLocationException e) {
			throw new UserError(this, e, "repository_location.malformed", location, e.getMessage());
		}
	}

	/** @return this operator as process XML: its class, parameters and subprocesses */
	public String getXML(boolean hideDefault) {
		return getXML(hideDefault, false);
	}

	/** @return this operator as process XML; the stand-in writes all elements either way */
	public String getXML(boolean hideDefault, boolean onlyCoreElements) {
		StringBuilder xml = new StringBuilder();
		if (this instanceof ProcessRootOperator) {
			xml.append("<process>\n");
			((OperatorChain) this).getSubprocess(0).appendXML(xml);
			if (getProcess() != null) {
				xml.append(getProcess().getContextXML());
			}
			return xml.append("</process>\n").toString();
		}
		xml.append("<operator name=\"").append(escapeXML(getName())).append("\" class=\"").append(getClass().getName())
				.append("\"").append(isEnabled() ? "" : " enabled=\"false\"").append(">\n");
		for (java.util.Map.Entry<String, String> parameter : new java.util.TreeMap<>(getParameters().asMap()).entrySet()) {
			xml.append("<parameter key=\"").append(escapeXML(parameter.getKey())).append("\" value=\"")
					.append(escapeXML(parameter.getValue())).append("\"/>\n");
		}
		if (this instanceof OperatorChain) {
			for (ExecutionUnit subprocess : ((OperatorChain) this).getSubprocesses()) {
				xml.append("<process>\n");
				subprocess.appendXML(xml);
				xml.append("</process>\n");
			}
		}
		return xml.append("</operator>\n").toString();
	}

	public static String escapeXMLText(String text) {
		return escapeXML(text);
	}

	static String escapeXML(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}

	/**
	 * @return a copy of this operator with its parameters and subprocesses, read back from its XML,
	 *         in a process of its own (so its macros are its own) that starts with the macros,
	 *         location, repository accessor and context of this operator's process
	 */
	public Operator cloneOperator(String name, boolean forParallelExecution) {
		try {
			Process copyProcess = new Process("<process>\n" + getXML(false) + "</process>\n");
			Process process = getProcess();
			if (process != null) {
				java.util.Iterator<String> macroNames = process.getMacroHandler().getDefinedMacroNames();
				while (macroNames.hasNext()) {
					String macroName = macroNames.next();
					copyProcess.getMacroHandler().addMacro(macroName, process.getMacroHandler().getMacro(macroName));
				}
				copyProcess.setProcessLocation(process.getProcessLocation());
				copyProcess.setRepositoryAccessor(process.getRepositoryAccessor());
				copyProcess.setContext(process.getContext());
			}
			Operator copy = copyProcess.getRootOperator().getSubprocess(0).getOperators().get(0);
			copy.rename(name);
			return copy;
		} catch (com.solrevex.XMLException e) {
			throw new IllegalStateException("Cannot copy operator " + getName() + ": " + e.getMessage(), e);
		}
	}

	private int applyCount;
	private OperatorVersion compatibilityLevel;

	/** @return the behaviour version the process was written for: the latest unless set */
	public OperatorVersion getCompatibilityLevel() {
		return compatibilityLevel == null ? OperatorVersion.getLatestVersion() : compatibilityLevel;
	}

	public void setCompatibilityLevel(OperatorVersion compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	/** @return the versions at which this operator's behaviour changed */
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	/** Counts one more pass of a loop through this operator's subprocesses. */
	public void inApplyLoop() throws ProcessStoppedException {
		applyCount++;
		checkForStop();
	}

	/**
	 * @return one line per operator from this one down, each indented by its depth; the line of
	 *         the marked operator starts with the mark
	 */
	public List<String> createProcessTreeList(int indent, String selfPrefix, String childPrefix, Operator markOperator, String mark) {
		List<String> lines = new ArrayList<>();
		lines.add((this == markOperator ? mark : "") + selfPrefix + getName() + " (" + getClass().getSimpleName() + ")");
		if (this instanceof OperatorChain) {
			String padding = " ".repeat(indent);
			for (ExecutionUnit subprocess : ((OperatorChain) this).getSubprocesses()) {
				for (Operator child : subprocess.getOperators()) {
					lines.addAll(child.createProcessTreeList(indent, childPrefix + padding, childPrefix + padding, markOperator, mark));
				}
			}
		}
		return lines;
	}

	@Override
	public String toString() {
		return name;
	}

	// for the web-app builder: observers, setup errors, run-time hooks

	private final transient List<com.solrevex.tools.Observer<Operator>> observers = new ArrayList<>();
	private final transient List<ProcessSetupError> errors = new ArrayList<>();

	public ParameterHandler getParameterHandler() {
		return this;
	}

	/** Tells the operator's observers of a change of it (e.g. its parameters). */
	protected void fireUpdate() {
		for (com.solrevex.tools.Observer<Operator> observer : new ArrayList<>(observers)) {
			observer.update(null, this);
		}
	}

	public void addObserver(com.solrevex.tools.Observer<Operator> observer, boolean onEDT) {
		observers.add(observer);
	}

	public void removeObserver(com.solrevex.tools.Observer<Operator> observer) {
		observers.remove(observer);
	}

	public void addError(ProcessSetupError error) {
		errors.add(error);
	}

	/** Called when the process that ran this operator has finished. */
	public void processFinished() throws OperatorException {}

	/** Lets go of the data the operator's ports hold. */
	public void freeMemory() {
		getInputPorts().clear();
	}

	/** @return whether the process runs in debug mode (never in the stand-in) */
	public boolean isDebugMode() {
		return false;
	}

	/** @return whether a breakpoint is set at the position (never in the stand-in) */
	public boolean hasBreakpoint(int position) {
		return false;
	}

	/** Logs the message at the level of {@link com.solrevex.tools.LogService}. */
	public void log(String message, int level) {
		if (level >= com.solrevex.tools.LogService.WARNING) {
			getLogger().warning(message);
		} else {
			getLogger().fine(message);
		}
	}

	// for the in-database extension: meta data, copies for parallel runs

	/** Applies the operator's meta data rules. */
	public void transformMetaData() {
		getTransformer().transformMetaData();
	}

	/** Checks the process set-up again: passes its meta data through it, as before a run. */
	public void checkAll() {
		if (getProcess() != null) {
			com.solrevex.Launcher.transformMetaData(getProcess());
		}
	}

}
