/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.repository.RepositoryAccessor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A process: a root operator whose subprocess holds operators and their connections, read from
 * XML. Running it hands the inputs to the ports "input N", runs the operators in document order
 * and collects the results from the ports "result N".
 */
public class Process {

	/** The predefined macro holding the start time of the run. */
	public static final String MACRO_PROCESS_START = "process_start";

	/** The predefined macro holding the name of the process: its location's, else "unnamed". */
	public static final String MACRO_PROCESS_NAME = "process_name";

	private static final String INPUT_PREFIX = "input ";
	private static final String RESULT_PREFIX = "result ";

	private final ProcessRootOperator rootOperator;
	private final MacroHandler macroHandler = new MacroHandler();
	private volatile boolean stopRequested;
	private boolean omitNullResults = true;
	private RepositoryAccessor repositoryAccessor = new RepositoryAccessor();

	public Process() {
		rootOperator = new ProcessRootOperator(new OperatorDescription("process", ProcessRootOperator.class));
		rootOperator.rename("Root");
		rootOperator.setProcess(this);
	}

	/**
	 * Reads a process from its XML: operators named by their Java class, their parameters, lists
	 * and enumerations, nested subprocesses and the connections of each.
	 */
	public Process(String xml) throws XMLException {
		this();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			if (!"process".equals(root.getTagName())) {
				throw new XMLException("Root element must be <process>, not <" + root.getTagName() + ">");
			}
			readSubprocess(root, rootOperator.getSubprocess(0));
			for (Element contextElement : children(root, "context")) {
				readContext(contextElement);
			}
		} catch (XMLException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLException("Cannot read process: " + e.getMessage(), e);
		}
	}

	private void readSubprocess(Element element, ExecutionUnit unit) throws Exception {
		for (Element child : children(element, "operator")) {
			unit.addOperator(readOperator(child));
		}
		for (Element connect : children(element, "connect")) {
			OutputPort from = findPort(connect.getAttribute("from_op"), connect.getAttribute("from_port"), unit, true);
			InputPort to = findPort(connect.getAttribute("to_op"), connect.getAttribute("to_port"), unit, false);
			from.connectTo(to);
		}
	}

	private Operator readOperator(Element element) throws Exception {
		String className = element.getAttribute("class");
		Class<? extends Operator> operatorClass;
		try {
			operatorClass = Class.forName(className).asSubclass(Operator.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new XMLException("Unknown operator class: " + className, e);
		}
		Operator operator = new OperatorDescription(operatorClass).createOperatorInstance();
		definitions.put(operator, element);
		if (element.hasAttribute("name")) {
			operator.rename(element.getAttribute("name"));
		}
		if (element.hasAttribute("compatibility")) {
			operator.setCompatibilityLevel(com.solrevex.operator.OperatorVersion.parse(element.getAttribute("compatibility")));
		}
		if (element.hasAttribute("enabled")) {
			operator.setEnabled(Boolean.parseBoolean(element.getAttribute("enabled")));
		}
		for (Element parameter : children(element, "parameter")) {
			operator.setParameter(parameter.getAttribute("key"), parameter.getAttribute("value"));
		}
		for (Element list : children(element, "list")) {
			List<String[]> entries = new ArrayList<>();
			for (Element entry : children(list, "parameter")) {
				entries.add(new String[] { entry.getAttribute("key"), entry.getAttribute("value") });
			}
			operator.setParameter(list.getAttribute("key"), ParameterTypeList.transformList2String(entries));
		}
		for (Element enumeration : children(element, "enumeration")) {
			List<String> values = new ArrayList<>();
			for (Element entry : children(enumeration, "parameter")) {
				values.add(entry.getAttribute("value"));
			}
			operator.setParameter(enumeration.getAttribute("key"), ParameterTypeEnumeration.transformEnumeration2String(values));
		}
		List<Element> subprocesses = children(element, "process");
		for (int i = 0; i < subprocesses.size(); i++) {
			if (operator instanceof OperatorChain && ((OperatorChain) operator).areSubprocessesExtendable()
					&& i == ((OperatorChain) operator).getNumberOfSubprocesses()) {
				((OperatorChain) operator).addSubprocess(i);
			}
			if (!(operator instanceof OperatorChain) || i >= ((OperatorChain) operator).getNumberOfSubprocesses()) {
				throw new XMLException("Operator " + operator.getName() + " has no subprocess " + (i + 1));
			}
			readSubprocess(subprocesses.get(i), ((OperatorChain) operator).getSubprocess(i));
		}
		return operator;
	}

	@SuppressWarnings("unchecked")
	private <T extends com.solrevex.operator.ports.Port> T findPort(String operatorName, String portName, ExecutionUnit unit,
			boolean output) throws XMLException {
		Ports<T> ports;
		if (operatorName.isEmpty()) {
			ports = (Ports<T>) (output ? unit.getInnerSources() : unit.getInnerSinks());
			if (unit.getEnclosingOperator() == rootOperator && ports.getPortByName(portName) == null
					&& portName.startsWith(output ? INPUT_PREFIX : RESULT_PREFIX)) {
				ports.createPort(portName);
			}
		} else {
			Operator operator = null;
			for (Operator candidate : unit.getOperators()) {
				if (candidate.getName().equals(operatorName)) {
					operator = candidate;
				}
			}
			if (operator == null) {
				throw new XMLException("Unknown operator in connection: " + operatorName);
			}
			ports = (Ports<T>) (output ? operator.getOutputPorts() : operator.getInputPorts());
		}
		T port = ports.getPortByName(portName);
		if (port == null) {
			throw new XMLException("Unknown port '" + portName + "' at " + ports.getOwner().getName());
		}
		return port;
	}

	private static List<Element> children(Element element, String tagName) {
		List<Element> result = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(tagName)) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** The XML element each operator was read from. */
	private final java.util.Map<Operator, Element> definitions = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

	/** Reads a process from an XML stream. */
	public Process(java.io.InputStream in) throws java.io.IOException, XMLException {
		this(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
	}

	private ProcessContext context = new ProcessContext();
	private final com.solrevex.operator.IOObjectMap ioObjectCache = new com.solrevex.operator.IOObjectMap();

	public ProcessContext getContext() {
		return context;
	}

	public void setContext(ProcessContext context) {
		this.context = context;
	}

	public boolean shouldPause() {
		return false;
	}

	public com.solrevex.operator.IOObjectMap getIOObjectCache() {
		return ioObjectCache;
	}

	/** @return the report stream of that name; the stand-in opens none */
	public com.solrevex.report.ReportStream getReportStream(String name) {
		return null;
	}

	public boolean hasSaveDestination() {
		return false;
	}

	/** Runs the process on the inputs; the log verbosity is not used by the stand-in. */
	public IOContainer run(IOContainer input, int logVerbosity) throws OperatorException {
		return run(input);
	}

	public ProcessRootOperator getRootOperator() {
		return rootOperator;
	}

	/** @return the operator of that name at any depth, or null */
	public Operator getOperator(String name) {
		for (Operator operator : getAllOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	public List<Operator> getAllOperators() {
		List<Operator> operators = new ArrayList<>();
		operators.add(rootOperator);
		operators.addAll(rootOperator.getAllInnerOperators());
		return operators;
	}

	private final java.util.Map<String, com.solrevex.datatable.DataTable> dataTables = new java.util.LinkedHashMap<>();

	/** Adds the table, replacing one of the same name. */
	public synchronized void addDataTable(com.solrevex.datatable.DataTable table) {
		dataTables.put(table.getName(), table);
	}

	/** @return the table of the name, or null */
	public synchronized com.solrevex.datatable.DataTable getDataTable(String name) {
		return dataTables.get(name);
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	public RepositoryAccessor getRepositoryAccessor() {
		return repositoryAccessor;
	}

	public void setRepositoryAccessor(RepositoryAccessor repositoryAccessor) {
		this.repositoryAccessor = repositoryAccessor;
	}

	public boolean shouldStop() {
		return stopRequested;
	}

	public void stop() {
		stopRequested = true;
	}

	public void setOmitNullResults(boolean omitNullResults) {
		this.omitNullResults = omitNullResults;
	}

	public IOContainer run() throws OperatorException {
		return run(new IOContainer());
	}

	/**
	 * Runs the process on the inputs, handed to "input 1", "input 2", … in order.
	 *
	 * @return what reached "result 1", "result 2", … in order
	 */
	public IOContainer run(IOContainer input) throws OperatorException {
		stopRequested = false;
		getMacroHandler().addMacro(MACRO_PROCESS_START, new java.text.SimpleDateFormat("yyyy_MM_dd-a_hh_mm_ss").format(new java.util.Date()));
		getMacroHandler().addMacro(MACRO_PROCESS_NAME, processLocation == null ? "unnamed" : processLocation.getShortName());
		ExecutionUnit main = rootOperator.getSubprocess(0);
		main.getInnerSources().clear();
		for (int i = 0; i < input.size(); i++) {
			OutputPort port = main.getInnerSources().getPortByName(INPUT_PREFIX + (i + 1));
			if (port != null) {
				port.deliver(input.getElementAt(i));
			}
		}
		applyContextMacros();
		if (runMacros != null) {
			for (java.util.Map.Entry<String, String> macro : runMacros.entrySet()) {
				getMacroHandler().addMacro(macro.getKey(), macro.getValue());
			}
		}
		loadInitialData(input.size(), null);
		rootOperator.execute();
		List<IOObject> results = new ArrayList<>();
		List<InputPort> sinks = main.getInnerSinks().getAllPorts();
		sinks.sort(Comparator.comparing((InputPort sink) -> sink.getName().length()).thenComparing(InputPort::getName));
		for (InputPort sink : sinks) {
			IOObject result = sink.getAnyDataOrNull();
			if (result != null || !omitNullResults) {
				results.add(result);
			}
		}
		return new IOContainer(results);
	}
	private ProcessLocation processLocation;

	public ProcessLocation getProcessLocation() {
		return processLocation;
	}

	public void setProcessLocation(ProcessLocation processLocation) {
		this.processLocation = processLocation;
	}

	/** @return the repository location of the process, or null where it is not stored in one */
	public com.solrevex.repository.RepositoryLocation getRepositoryLocation() {
		return processLocation instanceof RepositoryProcessLocation
				? ((RepositoryProcessLocation) processLocation).getRepositoryLocation()
				: null;
	}

	/** Writes the process to its location. */
	public void save() throws java.io.IOException {
		if (processLocation == null) {
			throw new java.io.IOException("The process has no location to be saved to.");
		}
		processLocation.store(this, null);
	}

	/**
	 * Runs the process with macros defined first: those of its context, then the given ones; the
	 * log verbosity is not used by the stand-in.
	 */
	public IOContainer run(IOContainer input, int logVerbosity, java.util.Map<String, String> macroMap) throws OperatorException {
		runMacros = macroMap;
		try {
			return run(input);
		} finally {
			runMacros = null;
		}
	}

	/** The macros given to the current run, defined after those of the context. */
	private java.util.Map<String, String> runMacros;

	/** Defines the macros of the process context. */
	public void applyContextMacros() {
		for (com.solrevex.tools.container.Pair<String, String> macro : getContext().getMacros()) {
			getMacroHandler().addMacro(macro.getFirst(), macro.getSecond());
		}
	}

	/**
	 * Delivers the objects at the input locations of the process context, from the given port on,
	 * to the process's inputs ("input N").
	 */
	protected void loadInitialData(int firstPort, com.solrevex.tools.ProgressListener progressListener) throws com.solrevex.operator.UserError {
		List<String> locations = getContext().getInputRepositoryLocations();
		for (int i = firstPort; i < locations.size(); i++) {
			String location = locations.get(i);
			OutputPort port = rootOperator.getSubprocess(0).getInnerSources().getPortByName(INPUT_PREFIX + (i + 1));
			if (location == null || location.isEmpty() || port == null) {
				continue;
			}
			com.solrevex.repository.RepositoryLocation repositoryLocation = resolveRepositoryLocation(location);
			try {
				com.solrevex.repository.Entry entry = repositoryLocation.locateEntry();
				if (entry instanceof com.solrevex.repository.IOObjectEntry) {
					port.deliver(((com.solrevex.repository.IOObjectEntry) entry).retrieveData(null));
				} else if (entry instanceof com.solrevex.repository.BlobEntry) {
					port.deliver(new com.solrevex.operator.nio.file.RepositoryBlobObject(repositoryLocation));
				} else {
					throw new com.solrevex.operator.UserError(null, 312, repositoryLocation, "Not an IOObject entry.");
				}
			} catch (com.solrevex.repository.RepositoryException e) {
				throw new com.solrevex.operator.UserError(null, e, 312, repositoryLocation, e.getMessage());
			}
		}
	}

	public java.util.logging.Logger getLogger() {
		return java.util.logging.Logger.getLogger(Process.class.getName());
	}

	/** @return the location the text names: absolute as it is, else relative to this process's folder */
	public com.solrevex.repository.RepositoryLocation resolveRepositoryLocation(String location) throws com.solrevex.operator.UserError {
		if (com.solrevex.repository.RepositoryLocation.isAbsolute(location)) {
			return new com.solrevex.repository.RepositoryLocation(location);
		}
		com.solrevex.repository.RepositoryLocation own = getRepositoryLocation();
		if (own == null) {
			throw new com.solrevex.operator.UserError(null, 320, location);
		}
		return new com.solrevex.repository.RepositoryLocation(own.parent(), location);
	}

	public java.util.Collection<String> getAllOperatorNames() {
		java.util.List<String> names = new ArrayList<>();
		for (Operator operator : getAllOperators()) {
			names.add(operator.getName());
		}
		return names;
	}
	private Operator currentOperator;

	/** @return the operator running at the moment, or the last one run */
	public Operator getCurrentOperator() {
		return currentOperator;
	}

	public void setCurrentOperator(Operator operator) {
		this.currentOperator = operator;
	}

	/**
	 * Reads the context of the process: {@code <context><macro key="" value=""/><input location=""/>
	 * <output location=""/></context>}.
	 */
	private void readContext(Element element) {
		for (Element macro : children(element, "macro")) {
			context.addMacro(new com.solrevex.tools.container.Pair<>(macro.getAttribute("key"), macro.getAttribute("value")));
		}
		for (Element input : children(element, "input")) {
			context.addInputLocation(input.getAttribute("location"));
		}
		for (Element output : children(element, "output")) {
			context.addOutputLocation(output.getAttribute("location"));
		}
	}

	/** @return the context as read by {@link #readContext}, or "" for an empty one */
	public String getContextXML() {
		StringBuilder xml = new StringBuilder();
		for (com.solrevex.tools.container.Pair<String, String> macro : context.getMacros()) {
			xml.append("<macro key=\"").append(Operator.escapeXMLText(macro.getFirst())).append("\" value=\"")
					.append(Operator.escapeXMLText(macro.getSecond())).append("\"/>\n");
		}
		for (String location : context.getInputRepositoryLocations()) {
			xml.append("<input location=\"").append(Operator.escapeXMLText(location == null ? "" : location)).append("\"/>\n");
		}
		for (String location : context.getOutputRepositoryLocations()) {
			xml.append("<output location=\"").append(Operator.escapeXMLText(location == null ? "" : location)).append("\"/>\n");
		}
		return xml.length() == 0 ? "" : "<context>\n" + xml + "</context>\n";
	}
}
