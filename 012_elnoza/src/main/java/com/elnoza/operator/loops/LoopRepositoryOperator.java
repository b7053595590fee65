/*
 * Runs an inner subprocess once for each entry that a RepositoryIterator finds in a chosen
 * repository folder. An entry is kept only if its name and path match the optional regular
 * expressions and its kind (data object, file or process) is switched on. doWork checks the
 * license and the include settings, then runs either a sequential loop on this operator or
 * parallel tasks on cloned operators. For each entry, the entry is converted to an IOObject and
 * offered on an extra inner port when that port is connected, optional macros receive the entry's
 * name, folder and kind, and a fresh copy of the operator's input is delivered before the
 * subprocess runs. The entry port's meta data narrows to one class when the parameters pin down
 * one kind.
 */
package com.elnoza.operator.loops;

import com.elnoza.license.ProductInformation;
import com.elnoza.objects.ProcessObject;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.elnoza.tools.RepositoryIterator;
import com.solrevex.SolreVex;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.nio.file.RepositoryBlobObject;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRegexp;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.repository.BlobEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.internal.remote.RemoteBlobEntry;
import com.solrevex.repository.internal.remote.RemoteIOObjectEntry;
import com.solrevex.repository.internal.remote.RemoteProcessEntry;
import com.solrevex.studio.concurrency.internal.ConcurrencyExecutionServiceProvider;
import com.solrevex.tools.OperatorService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoopRepositoryOperator extends ParallelLoopingOperatorChain {

	/**
	 * Compatibility level at or below which setMacros gives the folder macro its older value.
	 */
	private static final OperatorVersion OPERATOR_VERSION_0_0_11 = new OperatorVersion(0, 0, 11);

	public static final String PARAMETER_DIRECTORY = "repository_folder";
	public static final String PARAMETER_PROCESS_FILES = "include_files";
	public static final String PARAMETER_PROCESS_IO_OBJECTS = "include_objects";
	public static final String PARAMETER_PROCESS_PROCESSES = "include_processes";
	public static final String PARAMETER_ENABLE_OBJECT_TYPE_FILTER = "enable_object_type_filter";
	public static final String PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST = "filter_list";
	public static final String PARAMETER_OBJECT_TYPE = "object_type";
	public static final String PARAMETER_OBJECT_TYPE_INCLUDED = "include";
	public static final String PARAMETER_FILTER_ENTRY_NAME = "filter_for_entry_name";
	public static final String PARAMETER_FILTER_ENTRY_PATH = "filter_for_entry_path";
	public static final String PARAMETER_ENABLE_MACROS = "enable_macros";
	public static final String PARAMETER_ENTRY_NAME_MACRO = "macro_for_entry_name";
	public static final String PARAMETER_ENTRY_TYPE_MACRO = "macro_for_entry_type";
	public static final String PARAMETER_FOLDER_NAME_MACRO = "macro_for_folder_name";

	/**
	 * Extra inner source on subprocess 0 that carries the current entry; field initializers run
	 * after the superclass constructor, so subprocess 0 already exists when this port is created,
	 * and the port exists before the constructor body adds its meta data rule.
	 */
	private OutputPort entryInnerSource = getSubprocess(0).getInnerSources().createPort("repository entry");

	public LoopRepositoryOperator(OperatorDescription description) {
		super(description, "Entry Processing");
		// The rule is placed at the front of the transformer's rules and derives the entry port's
		// meta data from the include flags.
		getTransformer().addRuleAtBeginning(new GenerateNewMDRule(entryInnerSource, IOObject.class) {

			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				// Only an exclusive choice narrows the type: files alone give FileObject,
				// processes alone give ProcessObject, and objects alone with the type filter on
				// may give the filtered class; any mix of flags ends in plain IOObject.
				if (LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_FILES) && !LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES)
						&& !LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS))
					return new MetaData(FileObject.class);
				else if (!LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_FILES) && LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES)
						&& !LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS))
					return new MetaData(ProcessObject.class);
				else if (!LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_FILES) && !LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES)
						&& LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)
						&& LoopRepositoryOperator.this.getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER)) {
					try {
						String[] parameterList = ParameterTypeEnumeration.transformString2Enumeration(LoopRepositoryOperator.this.getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
						// Counts the filter entries and keeps the last one; only a list of exactly
						// one class name is narrowed, so ["A", "B"] ends with selected == 2 and
						// falls back to IOObject.
						int selected = 0;
						String selectedClassName = null;
						for (String value : parameterList) {
							++selected;
							selectedClassName = value;
						}
						if (selected == 1) {
							@SuppressWarnings("unchecked")
							final Class<? extends IOObject> selectedClass = OperatorService.getIOObjectClass(selectedClassName);
							if (selectedClass != null) {
								return new MetaData(selectedClass);
							}
						}
					} catch (UndefinedParameterError e) {
						// fall back to generic meta data
					}
				}
				return new MetaData(IOObject.class);
			}

		});
	}

	@Override
	public void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException {
		// Checked first, so an unlicensed run fails before reading input or touching the
		// repository.
		if (!isLicensed) {
			throw new UserError(this, "toolkit.license_exceeded_functionality");
		}
		List<IOObject> inputData = inputExtender.getDataOrNull(IOObject.class);
		// At least one of the three include flags must be on; otherwise no entry could pass
		// filterDataType.
		if (!getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES) && !getParameterAsBoolean(PARAMETER_PROCESS_FILES)) {
			throw new UserError(this, "toolkit.includes_missing");
		}

		// When data objects are the only kind and the type filter is on, an empty filter list
		// would reject every entry, so it is reported as an error up front.
		if (getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS) && getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER) && !getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES)
				&& !getParameterAsBoolean(PARAMETER_PROCESS_FILES)) {
			String[] parameterList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
			if (parameterList.length == 0) {
				throw new UserError(this, "toolkit.object_filter_is_empty");

			}
		}

		try {
			RepositoryLocation directory = getParameterAsRepositoryLocation(PARAMETER_DIRECTORY);
			if (directory == null) {
				throw new UserError(this, 319);
			}
			RepositoryIterator iterator = new RepositoryIterator(directory);

			// Parallelism is only checked when the folder yields at least one entry; with none,
			// the ports are cleared below instead.
			if (iterator.hasNext()) {
				boolean executeParallely = checkParallelizability();
				if (executeParallely)
					doLoopAsynchronously(inputData, iterator);
				else
					doLoopSynchronously(inputData, iterator);
			} else {
				// keep ports clean if loop is not executed
				inputExtender.deliver(getDataCopy(inputData));
				loopExtender.deliver(getDataCopy(inputData));
				outputExtender.reset();
			}
		} catch (RepositoryException e) {
			throw new OperatorException("Error while accessing repository.", e);
		}

	}

	private void doLoopSynchronously(List<IOObject> inputData, RepositoryIterator iterator)
			throws UndefinedParameterError, ProcessStoppedException, OperatorException, UserError, RepositoryException {
		// Loop data is delivered only when the loop ports are connected; after that, each pass's
		// loop output becomes the next pass's loop input.
		if (loopExtender.isConnected()) {
			loopExtender.deliver(getDataCopy(inputData));
		}
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			// The && stops early, so filterDataType runs only for entries whose name and path
			// pass; rejected entries set no macros and run nothing.
			if (filterNamePattern(entry) && filterDataType(entry)) {
				try {
					// The entry is converted only when something consumes it; for data objects
					// this skips retrieving the stored data.
					if (entryInnerSource.isConnected()) {
						IOObject ioObject = convertToIOObject(entry);
						entryInnerSource.deliver(ioObject);
					}
					// Macros are set before inApplyLoop and before execution, so inner operators
					// see the current entry's values.
					setMacros(entry);
					inApplyLoop();
					inputExtender.deliver(getDataCopy(inputData));
					getSubprocess(0).execute();
					if (loopExtender.isConnected())
						loopExtender.deliver(loopExtender.getData(IOObject.class));
					// collect() records this entry's outputs; a skipped pass jumps past it and
					// adds nothing.
					outputExtender.collect();
				} catch (SkipIterationException e) {
					// continue with the next entry
				}
			}
		}

	}

	private void setMacros(Entry entry) throws UndefinedParameterError {
		// Nothing is set unless macros are enabled; even then each of the three names is optional,
		// and a null or empty name is ignored.
		if (getParameterAsBoolean(PARAMETER_ENABLE_MACROS)) {
			String nameMacro = getParameterAsString(PARAMETER_ENTRY_NAME_MACRO);
			String typeMacro = getParameterAsString(PARAMETER_ENTRY_TYPE_MACRO);
			String folderMacro = getParameterAsString(PARAMETER_FOLDER_NAME_MACRO);
			if (nameMacro != null && !nameMacro.isEmpty())
				getProcess().getMacroHandler().addMacro(nameMacro, entry.getName());
			if (folderMacro != null && !folderMacro.isEmpty()) {
				// For an entry c in folder f, levels up to 0.0.11 store the path of c itself, and
				// newer levels store the path of f.
				if (getCompatibilityLevel().isAtMost(OPERATOR_VERSION_0_0_11)) {
					getProcess().getMacroHandler().addMacro(folderMacro, entry.getLocation().getPath());
				} else {
					getProcess().getMacroHandler().addMacro(folderMacro, entry.getLocation().parent().getPath());
				}
			}
			if (typeMacro != null && !typeMacro.isEmpty()) {
				String typeValue;
				// Entries of any other kind get the value "unknown" instead of causing an error.
				if (entry instanceof IOObjectEntry)
					typeValue = "object";
				else if (entry instanceof BlobEntry)
					typeValue = "file";
				else if (entry instanceof ProcessEntry)
					typeValue = "process";
				else
					typeValue = "unknown";
				getProcess().getMacroHandler().addMacro(typeMacro, typeValue);
			}
		}
	}

	private void doLoopAsynchronously(List<IOObject> inputData, RepositoryIterator iterator) throws OperatorException {
		// Tasks are numbered from 0 in the order the entries are found; only entries that pass
		// both filters take a number.
		int currentIteration = 0;
		List<Callable<List<IOObject>>> tasks = new LinkedList<>();
		while (iterator.hasNext()) {
			Entry entry = iterator.next();
			if (filterNamePattern(entry) && filterDataType(entry)) {
				@SuppressWarnings("unchecked")
				final LoopRepositoryOperator copy = (LoopRepositoryOperator) cloneOperator(getName(), true);
				// The last-task flag is read from the iterator right after this entry, i.e. it
				// reflects whether any entry remains, whether or not that entry passes the
				// filters.
				Callable<List<IOObject>> task = ConcurrencyExecutionServiceProvider.INSTANCE.getService().prepareOperatorTask(getProcess(), copy, currentIteration++, !iterator.hasNext(),
						new Callable<List<IOObject>>() {
							@Override
							public List<IOObject> call() throws Exception {
								try {
									// All per-entry setup runs inside call() on the clone, so none
									// of it happens until the concurrency service executes the
									// task.
									copy.inputExtender.deliver(getDataCopy(inputData));
									// The connection is checked on this operator's port, while the
									// entry is delivered to the clone's matching port.
									if (entryInnerSource.isConnected()) {
										IOObject ioObject = convertToIOObject(entry);
										copy.entryInnerSource.deliver(ioObject);
									}
									copy.setMacros(entry);
									copy.inApplyLoop();
									copy.getSubprocess(0).execute();
									// The clone's outputs are returned as a list instead of being
									// collected, because the replay below collects them on this
									// operator.
									return copy.outputExtender.getDataOrNull(IOObject.class);
								} catch (SkipIterationException e) {
									return new LinkedList<>();
								}
							}

						});
				tasks.add(task);
			}
		}
		// Blocks until all tasks finish and returns one output list per task; a skipped entry
		// gives an empty list, so no port receives anything for it before collect().
		List<List<IOObject>> results = ConcurrencyExecutionServiceProvider.INSTANCE.getService().executeOperatorTasks(this, tasks);
		List<PortPairExtender.PortPair> managedPairs = outputExtender.getManagedPairs();
		for (List<IOObject> loopResults : results) {
			// The index restarts for each task: the k-th returned object goes to the k-th managed
			// output pair, and then collect() records that entry's outputs.
			int i = 0;
			for (IOObject result : loopResults) {
				PortPairExtender.PortPair portPair = managedPairs.get(i++);
				portPair.getInputPort().receive(result);
			}
			outputExtender.collect();
		}
	}

	private IOObject convertToIOObject(Entry entry) throws RepositoryException {
		if (entry instanceof IOObjectEntry) {
			IOObjectEntry objectEntry = (IOObjectEntry) entry;
			// Data objects are loaded from the repository here, blob entries are only wrapped by
			// their location, and processes carry their retrieved XML.
			return objectEntry.retrieveData(null);
		} else if (entry instanceof BlobEntry) {
			return new RepositoryBlobObject(entry.getLocation());
		} else if (entry instanceof ProcessEntry) {
			ProcessEntry processEntry = (ProcessEntry) entry;
			return new ProcessObject(entry.getLocation(), processEntry.retrieveXML());
		}
		// we have to select the type, so this should always be
		// filtered in the method filterDataType
		throw new RuntimeException("Unexpected class of Repository Entry: " + entry.getClass());
	}

	private boolean filterDataType(Entry entry) throws UndefinedParameterError {
		// Local and remote entry classes share each branch, so both are filtered by the same
		// flags.
		if (entry instanceof IOObjectEntry || entry instanceof RemoteIOObjectEntry) {
			if (getParameterAsBoolean(PARAMETER_PROCESS_IO_OBJECTS)) {
				if (!getParameterAsBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER))
					return true;
				IOObjectEntry objectEntry = (IOObjectEntry) entry;
				// Each listed name is resolved to a class, and the entry passes if any resolved
				// class is the entry's class or a supertype of it, so a general class in the list
				// also admits its subclasses; names that resolve to null are ignored.
				Class<? extends IOObject> objectClass = objectEntry.getObjectClass();
				String[] parameterList = ParameterTypeEnumeration.transformString2Enumeration(getParameterAsString(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST));
				for (String value : parameterList) {
					Class<? extends IOObject> selectedClass = OperatorService.getIOObjectClass(value);
					if (selectedClass != null && selectedClass.isAssignableFrom(objectClass))
						return true;
				}
			}
		} else if (entry instanceof BlobEntry || entry instanceof RemoteBlobEntry) {
			return getParameterAsBoolean(PARAMETER_PROCESS_FILES);
		} else if (entry instanceof ProcessEntry || entry instanceof RemoteProcessEntry) {
			return getParameterAsBoolean(PARAMETER_PROCESS_PROCESSES);
		}
		// Also reached by an object entry that matches no listed class, or when objects are not
		// included.
		return false;
	}

	private boolean filterNamePattern(Entry entry) throws UndefinedParameterError {
		// An unset regex is null and turns that check off; when set, String.matches must match the
		// whole name or absolute location, so "data" rejects the name "data_old" while "data.*"
		// accepts it.
		String nameRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_NAME);
		String pathRegex = getParameterAsString(PARAMETER_FILTER_ENTRY_PATH);
		return (nameRegex == null || entry.getName().matches(nameRegex)) && (pathRegex == null || entry.getLocation().getAbsoluteLocation().matches(pathRegex));
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new LinkedList<>();

		ParameterType type = new ParameterTypeRepositoryLocation(PARAMETER_DIRECTORY, "Folder in the repository to iterate over", false, true, true, false);
		type.setExpert(false);
		types.add(type);

		types.add(
				new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_NAME, "The name of each entry is matched against this regular expression. It will be processed only if the regular expression given here matches the name. Leave empty for no filtering.", true));
		types.add(new ParameterTypeRegexp(PARAMETER_FILTER_ENTRY_PATH,
				"The full path including folder and name of each entry is matched against this regular expression. The entry will only be processed only the regular expression given here matches. Leave empty for no filtering.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_IO_OBJECTS, "If checked the inner process will be executed for every object saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_FILES, "If checked the inner process will be executed for every binary file saved in the folders.", true));
		types.add(new ParameterTypeBoolean(PARAMETER_PROCESS_PROCESSES, "If checked the inner process will be executed for every process saved in the folders.", true));

		String[] ioObjects = OperatorService.getIOObjectsNames().toArray(new String[0]);
		LinkedList<String[]> ioObjectsDefaultList = new LinkedList<>();
		if (!SolreVex.getVersion().isAtLeast(6, 0, 0))
			for (String objectClass : ioObjects)
				ioObjectsDefaultList.add(new String[] { objectClass, "false" });
		type = new ParameterTypeBoolean(PARAMETER_ENABLE_OBJECT_TYPE_FILTER, "If checked, you can select which classes of IO Objects you want to process.", false);
		// The type filter toggle applies only while include_objects is true, and its class list
		// only while the toggle is on.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_PROCESS_IO_OBJECTS, false, true));
		types.add(type);
		type = new ParameterTypeEnumeration(PARAMETER_LIST_OBJECT_TYPE_FILTER_LIST, "Here you can select whether to process single io object classes.",
				new ParameterTypeCategory(PARAMETER_OBJECT_TYPE, "The type of the object to which this filtering applies.", ioObjects, 0));
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_OBJECT_TYPE_FILTER, false, true));
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_MACROS,
				"If checked, the operator will set macros with entry depending values as name, path or type. This allows to get some control in the subprocess.", false));
		type = new ParameterTypeString(PARAMETER_ENTRY_NAME_MACRO,
				"If filled, a macro with this name will be set to the name of the current entry. To get access on the full path including the containing directory, combine this with the folder macro. Can be left blank.",
				true);
		// Each of the three macro name parameters applies only while enable_macros is true.
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_ENTRY_TYPE_MACRO, "Will be set to whether this entry is of type 'process', 'object' or 'file'. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);
		type = new ParameterTypeString(PARAMETER_FOLDER_NAME_MACRO,
				"If filled, a macro with this name will be set to the containing folder of the current entry. To get access on the full path you can combine this with the name macro. Can be left blank.", true);
		type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_MACROS, false, true));
		types.add(type);

		// Only this operator's own parameters are marked non-expert; parent parameters are
		// appended afterwards and keep their own setting.
		for (ParameterType currentType : types) {
			currentType.setExpert(false);
		}

		List<ParameterType> superTypes = super.getParameterTypes();
		types.addAll(superTypes);

		// move the first parameter of the parent class to the front of the list
		type = superTypes.get(0);
		if (types.remove(type))
			types.add(0, type);

		return types;
	}

	@Override
	public OperatorVersion[] getIncompatibleVersionChanges() {
		// up to this version the folder macro was set to the path of the entry itself
		return new OperatorVersion[] { OPERATOR_VERSION_0_0_11 };
	}

	@Override
	public ProductInformation getProductInformation() {
		return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
	}

}
