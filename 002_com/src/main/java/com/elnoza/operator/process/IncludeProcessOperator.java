/*
 * Runs another process stored in the repository as a nested step. The objects on the variable
 * input ports are packed into a container, and the process XML is loaded from the configured
 * location and run with the caller's repository accessor. Its results are then handed out in order
 * to the variable output ports, and the through port is forwarded unchanged afterwards. The inputs
 * and outer macro values of the last run are kept for the debug wizard, strongly after a failure
 * or an after-breakpoint and only softly otherwise, and getDebugInputs and getDebugMacros read
 * them back.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperator;
import com.elnoza.process.IncludedProcess;
import com.elnoza.repository.RepositoryAccessSynchronizationService;
import com.solrevex.BreakpointListener;
import com.solrevex.SolreVex;
import com.solrevex.RepositoryProcessLocation;
import com.solrevex.extension.PluginInitWebAppBuilderExtension;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPortExtender;
import com.solrevex.operator.ports.Ports;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.Entry;
import com.solrevex.repository.ProcessEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Wraps and transfers inputs into another SolreVex process
 * 
 */
public class IncludeProcessOperator extends OrderedPortOperator implements DebuggableProcessExecutor {

    public static final String PARAMETER_PROCESS_LOCATION = "process_location";

    public static final String PARAMETER_OPEN_PROCESS = "open_process";
    public static final String PARAMETER_DEBUG_PROCESS = "debug_process";
    public static final String PARAMETER_CREATE_SPECIFICATIONS = "create_process_specifications";

    public static final String PARAMETER_ALLOW_GRACIOUS_STOP = "allow_gracious_stop";
    public static final String PARAMETER_INHERIT_PROCESS_LOCATION = "inherit_location";

    /**
     * Pass-through pair kept outside the numbered ports, so one object can travel past the inner
     * process without becoming part of its input container.
     */
    private InputPort inThroughPort = getInputPorts().createPort("through");
    private OutputPort outThroughPort = getOutputPorts().createPort("through");

    private InputPortExtender inputPortExtender = new InputPortExtender("input", getInputPorts());
    private OutputPortExtender outputPortExtender = new OutputPortExtender("output", getOutputPorts());
    /**
     * Soft copies of the last successful run's debug state; the garbage collector may clear them,
     * so readers must expect null.
     */
    private SoftReference<IOContainer> softDebugInput;
    private SoftReference<HashMap<String, String>> softDebugMacros;
    /**
     * Strong copies kept after a failure or when an after-breakpoint is set; the debug getters
     * prefer these over the soft ones.
     */
    private IOContainer debugInput;
    private HashMap<String, String> debugMacros;

    public IncludeProcessOperator(OperatorDescription description) {
        super(description);

        // The extenders own the variable input and output ports that getObjectsFromInputPorts
        // reads and that the result loop in doWork writes to.
        inputPortExtender.start();
        outputPortExtender.start();
        getTransformer().addPassThroughRule(inThroughPort, outThroughPort);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // An unlicensed run fails before the debug state is cleared, so the debug data of an
        // earlier run stays readable.
        if (!isLicensed) {
            throw new UserError(this, "rmx_webapp_builder.license_exceeded_functionality");
        }
        // Snapshot of the outer process macros, taken before the run and stored together with the
        // inputs for the debug wizard.
        HashMap<String, String> debugMacros = deriveMacros();
        // Reset first so that debug data from an earlier run never survives into this one.
        clearDebugState();

        RepositoryLocation processLocation = getParameterAsRepositoryLocation(PARAMETER_PROCESS_LOCATION);
        try {
            if (processLocation == null)
                throw new UserError(this, "rmx_webapp_builder.no_process", getParameterAsString(PARAMETER_PROCESS_LOCATION));
            LinkedList<IOObject> inputs = getObjectsFromInputPorts();

            IOContainer input = new IOContainer(inputs);
            Entry entry = RepositoryAccessSynchronizationService.locateEntry(processLocation);
            // A missing entry or an entry that is not a process is reported with the raw parameter
            // text, the same way as an unset location.
            if (entry == null || !(entry instanceof ProcessEntry)) {
                throw new UserError(this, "rmx_webapp_builder.no_process", getParameterAsString(PARAMETER_PROCESS_LOCATION));
            }
            IncludedProcess process = new IncludedProcess(((ProcessEntry) entry).retrieveXML(), this);
            // With inheritance, locations inside the inner process resolve against the calling
            // process; otherwise they resolve against the included process's own entry.
            if (getParameterAsBoolean(PARAMETER_INHERIT_PROCESS_LOCATION)) {
                process.setProcessLocation(getProcess().getProcessLocation());
            } else {
                process.setProcessLocation(new RepositoryProcessLocation(processLocation));
            }
            process.setRepositoryAccessor(getProcess().getRepositoryAccessor());

            IOContainer result;
            try {
                // Keeping null results preserves each result's position, which the index-based
                // delivery loop below relies on.
                process.setOmitNullResults(false);
                result = process.runIncluded(input, 7);
            } catch (ProcessStoppedException e) {
                if (getParameterAsBoolean(PARAMETER_ALLOW_GRACIOUS_STOP)) {
                    // if we want to allow a graceful stop, we ignore this, aknowledge the stop
                    // here, and continue with an empty result
                    checkForStop();
                    // An empty container makes the delivery loop end at once, so no output port
                    // receives data, while the through port is still forwarded.
                    result = new IOContainer();
                } else {
                    throw e;
                }
            } catch (UserError e) {
                // A failure keeps strong references, so the failing inputs and macros stay
                // available to the debug wizard.
                rememberDebugState(input, debugMacros);

                // Dumps the inner process macros for the error message, for example "a:1,\nb:x,\n"
                // for macros a=1 and b=x.
                StringBuilder builder = new StringBuilder();
                Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    builder.append(name);
                    builder.append(":");
                    builder.append(process.getMacroHandler().getMacro(name));
                    builder.append(",\n");
                }
                // The wrapped error names the operator inside the inner process that failed,
                // together with its message.
                throw new UserError(this, e, "rmx_webapp_builder.inner_process_error", e.getOperator().getName(), e.getLocalizedMessage(), builder.toString());
            } catch (Exception e) {
                rememberDebugState(input, debugMacros);
                StringBuilder builder = new StringBuilder();
                Iterator<String> iterator = process.getMacroHandler().getDefinedMacroNames();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    builder.append(name);
                    builder.append(":");
                    builder.append(process.getMacroHandler().getMacro(name));
                    builder.append(",\n");
                }
                // Other exceptions carry no failing operator, so the process location parameter is
                // reported instead.
                throw new OperatorException("rmx_webapp_builder.inner_process_error", e, getParameterAsString(PARAMETER_PROCESS_LOCATION), e.getMessage(),
                        builder.toString());
            }
            // Results are matched to output ports by index: with three results and two managed
            // ports, results 0 and 1 are delivered and the third is dropped; with one result, only
            // the first port receives data.
            int i = 0;
            for (OutputPort port : outputPortExtender.getManagedPorts()) {
                if (i >= result.size())
                    break;
                port.deliver(result.getElementAt(i));
                i++;
            }

            // With an after-breakpoint the state is held strongly; otherwise only soft references
            // are kept, which lets the garbage collector reclaim the inputs.
            if (hasBreakpoint(BreakpointListener.BREAKPOINT_AFTER)) {
                rememberDebugState(input, debugMacros);
            } else {
                tryRememberDebugState(input, debugMacros);
            }

        } catch (RepositoryException e) {
            throw new OperatorException("rmx_webapp_builder.cannot_access_repository", e, e.getMessage());
        } catch (IOException e) {
            throw new OperatorException("rmx_webapp_builder.cannot_access_repository", e, e.getMessage());
        } catch (XMLException e) {
            throw new OperatorException("rmx_webapp_builder.illegal_process", e, e.getMessage());
        }

        // Reached only after the inner run succeeded or stopped gracefully; an empty through port
        // delivers nothing.
        IOObject object = inThroughPort.getDataOrNull(IOObject.class);
        if (object != null) {
            outThroughPort.deliver(object);
        }

    }

    /**
     * Copies each defined macro of the enclosing process into a new map, so later macro changes in
     * the process do not alter the stored snapshot.
     */
    protected HashMap<String, String> deriveMacros() throws UndefinedParameterError {
        HashMap<String, String> macroMap = new HashMap<String, String>();
        Iterator<String> definedMacros = getProcess().getMacroHandler().getDefinedMacroNames();
        while (definedMacros.hasNext()) {
            String macroName = definedMacros.next();
            macroMap.put(macroName, getProcess().getMacroHandler().getMacro(macroName));
        }
        return macroMap;
    }

    /**
     * In headless execution nothing is stored, so the debug getters keep returning null.
     */
    private void tryRememberDebugState(IOContainer input, HashMap<String, String> macros) {
        if (!SolreVex.getExecutionMode().isHeadless()) {
            softDebugInput = new SoftReference<IOContainer>(input);
            softDebugMacros = new SoftReference<HashMap<String, String>>(macros);
        }
    }

    private void rememberDebugState(IOContainer input, HashMap<String, String> macros) {
        if (!SolreVex.getExecutionMode().isHeadless()) {
            debugInput = input;
            debugMacros = macros;
        }
    }

    private void clearDebugState() {
        softDebugInput = null;
        softDebugMacros = null;
        debugInput = null;
        debugMacros = null;
    }

    /**
     * Builds one entry per managed input port in port order, with null for a port without data,
     * and records in parallel whether each port is connected.
     */
    private LinkedList<IOObject> getObjectsFromInputPorts() {
        LinkedList<IOObject> inputs = new LinkedList<IOObject>();
        LinkedList<Boolean> delivered = new LinkedList<Boolean>();
        for (InputPort inputPort : inputPortExtender.getManagedPorts()) {
            inputs.add(inputPort.getAnyDataOrNull());
            delivered.add(inputPort.isConnected());
        }
        // drop trailing empty inputs of unconnected ports
        while (!inputs.isEmpty() && inputs.peekLast() == null && !delivered.pollLast()) {
            inputs.pollLast();
        }
        return inputs;
    }

    @Override
    public IOContainer getDebugInputs() {
        // Strong state wins over soft state; a soft reference that has already been cleared
        // returns null, just as if no state were stored.
        if (debugInput != null)
            return debugInput;
        else if (softDebugInput != null)
            return softDebugInput.get();
        else
            return null;
    }

    @Override
    public HashMap<String, String> getDebugMacros() {
        // Uses the same precedence as getDebugInputs.
        if (debugMacros != null)
            return debugMacros;
        else if (softDebugMacros != null)
            return softDebugMacros.get();
        else
            return null;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeRepositoryLocation(PARAMETER_PROCESS_LOCATION, "Select the process from the repository, that will be executed.", false));
        // The three configuration entries are buttons that open wizards on this operator, one of
        // them using the stored debug inputs and macros.
        ParameterType type = new ParameterTypeConfiguration(OpenProcessWizard.class, this);
        type.setKey(PARAMETER_OPEN_PROCESS);
        type.setDescription("This button will open the linked processes.");
        types.add(type);
        type = new ParameterTypeConfiguration(DebugProcessWizard.class, this);
        type.setKey(PARAMETER_DEBUG_PROCESS);
        type.setDescription("This button will open the linked processes with the currently stored input and macro values.");
        types.add(type);
        type = new ParameterTypeConfiguration(CreateProcessSpecificationsWizard.class, this);
        type.setKey(PARAMETER_CREATE_SPECIFICATIONS);
        type.setDescription("This button will save the input as specifications.");
        types.add(type);
        // Graceful stop defaults to enabled, and location inheritance defaults to disabled.
        types.add(new ParameterTypeBoolean(PARAMETER_ALLOW_GRACIOUS_STOP,
                "If checked, the inner process may terminate graciously. This operator will successfully end but not return any results.", true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_INHERIT_PROCESS_LOCATION,
                "If checked, the executed process will get the location of the calling process (hence this current process). This can be used to store results relatively to the calling process' location.",
                false, true));

        return types;
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitWebAppBuilderExtension.PRODUCT_INFORMATION;
    }

}
