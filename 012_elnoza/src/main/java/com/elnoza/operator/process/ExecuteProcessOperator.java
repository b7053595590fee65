/*
 * Runs a process stored in the repository as one step of the current process. The operator's
 * extender inputs become the inner process's inputs, its results are delivered on the extender
 * outputs, and an extra "through" port pair passes one object along unchanged. Before running,
 * doWork builds a macro map (inherited macros, then the explicit list) and keeps it, together with
 * the inputs, in fields that the debug wizard reads through DebuggableProcessExecutor. The loaded
 * XML is wrapped in a Process subclass that defers to the parent for stopping, pausing, the object
 * cache and report streams, and every inner operator start and finish is reported to the parent's
 * root operator. Errors from the inner run are rethrown with the process location and a dump of
 * the inner macros.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.solrevex.ProcessListener;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectMap;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.report.ReportStream;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Executes processes.
 */
public class ExecuteProcessOperator extends OrderedPortOperator implements DebuggableProcessExecutor {

    /**
     * PARAMETER_PROCESS_ENTRY, PARAMETER_INHERIT_MACROS and PARAMETER_MACROS are also read by
     * DebugProcessWizard, so changing one of these keys affects both classes.
     */
    public static final String PARAMETER_PROCESS_ENTRY = "process_location";
    public static final String PARAMETER_OPEN_PROCESS = "open_process";
    public static final String PARAMETER_DEBUG_PROCESS = "debug_process";
    public static final String PARAMETER_ALLOW_GRACIOUS_STOP = "allow_gracious_stop";
    public static final String PARAMETER_INHERIT_MACROS = "inherit_macros";
    public static final String PARAMETER_INHERIT_PROCESS_LOCATION = "inherit_location";
    public static final String PARAMETER_COPY_MACROS = "copy_macros";
    public static final String PARAMETER_MACROS = "macros";
    public static final String PARAMETER_MACRO_NAME = "macro_name";
    public static final String PARAMETER_MACRO_VALUE = "macro_value";

    /**
     * Result delivery skips any output port named "through". This keeps results paired only with
     * the extender outputs, so the port name here and the check in doWork must stay equal.
     */
    private InputPort inThroughPort = getInputPorts().createPort("through");
    private OutputPort outThroughPort = getOutputPorts().createPort("through");

    private InputPortExtender inputPortExtender = new InputPortExtender("input", this.getInputPorts());
    private OutputPortExtender outputPortExtender = new OutputPortExtender("output", this.getOutputPorts());

    /** The inputs and macros of the last run, for debugging the linked process. */
    private IOContainer debugInputs;
    /**
     * Both fields stay null until a run gets past the location check, and each later run
     * overwrites them.
     */
    private HashMap<String, String> debugMacros;

    public ExecuteProcessOperator(OperatorDescription description) {
        super(description);
        inputPortExtender.start();
        outputPortExtender.start();
        // The pass-through rule covers meta data only; the through object itself is delivered at
        // the end of doWork.
        getTransformer().addPassThroughRule(inThroughPort, outThroughPort);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // An unlicensed run fails at once, before any parameter is read.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        RepositoryLocation processLocation = getParameterAsRepositoryLocation(PARAMETER_PROCESS_ENTRY);
        try {
            // A null location raises the same "toolkit.no_process" error as a location that exists
            // but is not a process entry.
            if (processLocation == null) {
                throw new UserError(this, "toolkit.no_process", getParameterAsString(PARAMETER_PROCESS_ENTRY));
            }

            // reconstruct the macro map
            HashMap<String, String> macroMap = new HashMap<String, String>();
            // Inherited macros are copied first so that explicit list entries with the same name
            // overwrite them. For example, parent x=1 with list pair x=2 runs the inner process
            // with x=2.
            if (getParameterAsBoolean(PARAMETER_INHERIT_MACROS)) {
                Iterator<String> definedMacros = getProcess().getMacroHandler().getDefinedMacroNames();
                while (definedMacros.hasNext()) {
                    String macroName = definedMacros.next();
                    macroMap.put(macroName, getProcess().getMacroHandler().getMacro(macroName));
                }
            }
            List<String[]> macroList = getParameterList(PARAMETER_MACROS);
            // Each list row is a name/value pair; a later row overwrites an earlier row with the
            // same name.
            for (String[] pair : macroList) {
                macroMap.put(pair[0], pair[1]);
            }

            // get input
            LinkedList<IOObject> inputs = getObjectsFromInputPorts();
            IOContainer input = new IOContainer(inputs);
            // Stored before the entry is located, so the debug wizard sees these values even when
            // the run then fails.
            debugInputs = input;
            debugMacros = macroMap;

            Entry entry = processLocation.locateEntry();
            // Only a ProcessEntry is run; a missing entry or any other entry type leads to the
            // "toolkit.no_process" error below.
            if (entry != null && entry instanceof ProcessEntry) {
                // create process with redirect to parent process
                final com.solrevex.Process parentProcess = this.getProcess();
                // The stored process is loaded and its root operator's XML is used to build the
                // anonymous subclass, so the inner process is created fresh from the repository on
                // every run.
                com.solrevex.Process process = new com.solrevex.Process(new RepositoryProcessLocation(processLocation).load(null).getRootOperator().getXML(false)) {

                    @Override
                    public boolean shouldStop() {
                        // The inner process stops when it or the parent is asked to stop, so
                        // stopping the outer process also ends the nested one. Pausing follows the
                        // parent alone.
                        return super.shouldStop() || parentProcess.shouldStop();
                    }

                    @Override
                    public boolean shouldPause() {
                        return parentProcess.shouldPause();
                    }

                    public void pause(Operator operator, IOContainer iocontainer, int breakpointType) {
                    }

                    @Override
                    public IOObjectMap getIOObjectCache() {
                        // Returning the parent's map means the inner and outer processes work on
                        // one shared object cache.
                        return parentProcess.getIOObjectCache();
                    }

                    public ReportStream getReportStream(String name) {
                        // A report stream is looked up in the inner process first and falls back
                        // to the parent's stream of the same name.
                        ReportStream stream = super.getReportStream(name);
                        if (stream == null) {
                            stream = parentProcess.getReportStream(name);
                        }
                        return stream;
                    }

                    @Override
                    public boolean hasSaveDestination() {
                        return true;
                    }

                };
                // Only per-operator start and finish are forwarded; process start and end are
                // ignored. The parent's root operator is therefore notified for each operator the
                // inner process runs.
                process.getRootOperator().addProcessListener(new ProcessListener() {

                    @Override
                    public void processStarts(com.solrevex.Process process) {

                    }

                    @Override
                    public void processStartedOperator(com.solrevex.Process process, Operator op) {
                        parentProcess.getRootOperator().processStartedOperator(op);
                    }

                    @Override
                    public void processFinishedOperator(com.solrevex.Process process, Operator op) {
                        parentProcess.getRootOperator().processFinishedOperator(op);
                    }

                    @Override
                    public void processEnded(com.solrevex.Process process) {

                    }
                });
                // With inherit_location the inner process gets the caller's location, which its
                // parameter description ties to storing results relative to the calling process;
                // otherwise it gets its own repository location.
                if (getParameterAsBoolean(PARAMETER_INHERIT_PROCESS_LOCATION)) {
                    process.setProcessLocation(getProcess().getProcessLocation());
                } else {
                    process.setProcessLocation(new RepositoryProcessLocation(processLocation));
                }
                // set the accessor of the main process
                // this is required because the accessor determines the Repository from which
                // !Repository..! macro entries are loaded.
                // since the main process, and not the sub-process is responsible for this, we
                // simply
                // overwrite the accessor with the one of the current process.
                process.setRepositoryAccessor(getProcess().getRepositoryAccessor());

                // run
                IOContainer result = null;
                try {
                    // Null results are kept, which keeps the positional pairing of results with
                    // output ports below intact.
                    process.setOmitNullResults(false);
                    result = process.run(input, 7, macroMap);
                } catch (ProcessStoppedException e) {
                    // checkForStop runs before the empty result is accepted, so a stop request on
                    // the outer process still propagates. Only a stop of the inner process alone
                    // ends this operator with no results.
                    if (getParameterAsBoolean(PARAMETER_ALLOW_GRACIOUS_STOP)) {
                        checkForStop();
                        // inner process stopped graciously: deliver no results
                        result = new IOContainer();
                    } else {
                        // rethrow
                        throw e;
                    }
                } catch (UserError e) {
                    // Each inner macro is rendered as "name:value," plus a newline, e.g. x=2 and
                    // y=a give "x:2,\ny:a,\n", and passed as context to the wrapping error.
                    StringBuilder builder = new StringBuilder();
                    Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        builder.append(name);
                        builder.append(":");
                        builder.append(process.getMacroHandler().getMacro(name));
                        builder.append(",\n");
                    }

                    // An error outside the inner operators (e.g. a missing context input) has no
                    // operator: the process is named instead.
                    throw new UserError(this, e, "toolkit.inner_process_error",
                            e.getOperator() != null ? e.getOperator().getName() : getParameterAsString(PARAMETER_PROCESS_ENTRY), e.getLocalizedMessage(),
                            builder.toString());
                } catch (OperatorException e) {
                    // Other operator exceptions are rethrown under the same key, always naming the
                    // process location rather than an operator.
                    StringBuilder builder = new StringBuilder();
                    Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
                    while (iterator.hasNext()) {
                        String name = iterator.next();
                        builder.append(name);
                        builder.append(":");
                        builder.append(process.getMacroHandler().getMacro(name));
                        builder.append(",\n");
                    }
                    throw new OperatorException("toolkit.inner_process_error", e, this.getParameterAsString(PARAMETER_PROCESS_ENTRY), e.getMessage(), builder.toString());
                }

                // deliver
                IOObject[] results = result.getIOObjects();
                int i = 0;
                for (OutputPort outputPort : getOutputPorts().getAllPorts()) {
                    // The counter advances only for extender outputs, so the through port's place
                    // in the port list does not shift the pairing.
                    if (!"through".equals(outputPort.getName())) {
                        if (i < results.length) {
                            outputPort.deliver(results[i]);
                        }
                        i++;
                    }
                }
            } else {
                throw new UserError(this, "toolkit.no_process", getParameterAsString(PARAMETER_PROCESS_ENTRY));
            }
        } catch (RepositoryException e) {
            // Repository and I/O failures share one error key; XML failures get
            // "toolkit.illegal_process".
            throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
        } catch (IOException e) {
            throw new OperatorException("toolkit.cannot_access_repository", e, e.getMessage());
        } catch (XMLException e) {
            throw new OperatorException("toolkit.illegal_process", e, e.getMessage());
        }

        // deliver through object
        IOObject object = inThroughPort.getDataOrNull(IOObject.class);
        if (object != null) {
            outThroughPort.deliver(object);
        }
    }

    /**
     * Adds one element per managed input port in port order. getAnyDataOrNull puts null for an
     * empty port instead of failing, so positions stay aligned with the inner process's inputs.
     */
    public LinkedList<IOObject> getObjectsFromInputPorts() {
        LinkedList<IOObject> inputs = new LinkedList<IOObject>();
        for (InputPort inputPort : inputPortExtender.getManagedPorts()) {
            inputs.add(inputPort.getAnyDataOrNull());
        }
        return inputs;
    }

    @Override
    public IOContainer getDebugInputs() {
        return debugInputs;
    }

    @Override
    public HashMap<String, String> getDebugMacros() {
        return debugMacros;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeRepositoryLocation(PARAMETER_PROCESS_ENTRY,
                "Select the process from the repository, that will be executed asynchronously in the background.", false));
        // The configuration buttons receive this operator, so the open, debug and macro copy
        // wizards act on its current parameter values.
        ParameterType type = new ParameterTypeConfiguration(OpenProcessWizard.class, this);
        type.setKey(PARAMETER_OPEN_PROCESS);
        type.setDescription("This button will open the linked processes.");
        types.add(type);
        type = new ParameterTypeConfiguration(DebugProcessWizard.class, this);
        type.setKey(PARAMETER_DEBUG_PROCESS);
        type.setDescription("This button will open the linked processes with the currently stored input and macro values.");
        types.add(type);
        // Defaults: graceful stop is allowed and macros are inherited, while the process location
        // is not inherited.
        types.add(new ParameterTypeBoolean(
                PARAMETER_ALLOW_GRACIOUS_STOP,
                "If checked, the inner process may terminate graciously. This operator will successfully end but not return any results.",
                true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_INHERIT_MACROS,
                "If checked, all defined macros of this process will be set for the executed process to the same values. Can be used to propagate things as usernames, etc.",
                true, false));
        types.add(new ParameterTypeBoolean(
                PARAMETER_INHERIT_PROCESS_LOCATION,
                "If checked, the executed process will get the location of the calling process (hence this current process). This can be used to store results relatively to the calling process' location.",
                false, true));
        ParameterTypeConfiguration config = new ParameterTypeConfiguration(MacroCopyWizard.class, this);
        config.setKey(PARAMETER_COPY_MACROS);
        config.setDescription("This button will copy the macros from the context of the linked process.");
        types.add(config);
        // Each row is a name/value pair, read back as pair[0] and pair[1] in doWork and in the
        // debug wizard.
        ParameterTypeList list = new ParameterTypeList(PARAMETER_MACROS, "Defines macros the process executed in the background.",
                new ParameterTypeString(PARAMETER_MACRO_NAME, "The name of the macro.", false),
                new ParameterTypeString(PARAMETER_MACRO_VALUE, "The value of the macro.", false), true);
        list.setExpert(false);
        types.add(list);

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
