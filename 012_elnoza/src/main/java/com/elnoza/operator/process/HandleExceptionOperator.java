/*
 * Runs a first subprocess and, if it throws, can retry it and then runs a second subprocess in its
 * place, so a failure leads to an alternate path. Outer inputs go to the inner sources of
 * whichever subprocess runs, and that subprocess's inner sinks feed the outer outputs. Two port
 * extenders, shared by both subprocesses, do this copying. The constructor wires the extenders and
 * the metadata rules. doWork drives the attempts, the logging, the error macros and the fallback,
 * using the settings that getParameterTypes declares.
 */
package com.elnoza.operator.process;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.OrderedPortOperatorChain;
import com.elnoza.operator.loops.control.SkipIterationException;
import com.solrevex.extension.PluginInitJackhammerExtension;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.MultiInputPortPairExtender;
import com.solrevex.operator.ports.MultiOutputPortPairExtender;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.conditions.BooleanParameterCondition;
import com.solrevex.tools.LogService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operator allows to encapsulate a sub-process and execute a second sub-process if an error occurred during
 * the first sub-process.
 */
public class HandleExceptionOperator extends OrderedPortOperatorChain {

    public static final String PARAMETER_ENABLE = "disable_error_handling";
    /**
     * Flag for en/disabling retries
     */
    public static final String PARAMETER_ENABLE_RETRIES = "retry";

    /**
     * The number of times the subprocess will be executed before giving up
     */
    public static final String PARAMETER_NUMBER_OF_RETRIES = "number_of_retries";

    /**
     * The delay in milliseconds before the process will be executed again.
     */
    public static final String PARAMETER_RETRY_DELAY = "delay_before_retry";

    /**
     * Whether the error should be logged.
     */
    public static final String PARAMETER_LOG_ERROR = "log_error";

    /**
     * The message that will be written when an error is encountered. Can be used to insert specific identifiers to search for in
     * logs.
     */
    public static final String PARAMETER_LOG_ERROR_MESSAGE = "message";

    /**
     * Whether the stack trace should be logged.
     */
    public static final String PARAMETER_LOG_STACK_TRACE = "log_stack_trace";

    /**
     * Whether the position of the error in the process should be logged.
     */
    public static final String PARAMETER_LOG_PROCESS_POSITION = "log_process_position";

    /**
     * Name of the macro that receives the caught error's message before the second subprocess
     * runs. The type and trace macros below work the same way, with the error's class name and its
     * printed stack trace.
     */
    public static final String PARAMETER_MESSAGE_MACRO = "macro_for_error_message";

    public static final String PARAMETER_TYPE_MACRO = "macro_for_error_type";

    public static final String PARAMETER_TRACE_MACRO = "macro_for_error_trace";

    /**
     * Pairs each outer input port with one inner source in each subprocess, so the same outer
     * input can be handed to either one. In passDataThrough, index 0 is the Try side and index 1
     * is the Catch side.
     */
    private final MultiOutputPortPairExtender inputExtender = new MultiOutputPortPairExtender("input",
            getInputPorts(),
            new OutputPorts[] { getSubprocess(0).getInnerSources(), getSubprocess(1).getInnerSources() });

    /**
     * Pairs each outer output port with one inner sink in each subprocess, so the subprocess that
     * was passed through last supplies the outer outputs.
     */
    private final MultiInputPortPairExtender outputExtender = new MultiInputPortPairExtender("output",
            getOutputPorts(),
            new InputPorts[] { getSubprocess(0).getInnerSinks(), getSubprocess(1).getInnerSinks() });

    public HandleExceptionOperator(OperatorDescription description) {
        // Creates subprocess 0 as Try and subprocess 1 as Catch, which is the indexing that doWork
        // and both extenders rely on.
        super(description, "Try", "Catch");
        inputExtender.start();
        // Metadata rules run in order: inputs reach the inner sources, the Try subprocess
        // transforms them, then its inner sinks are passed out. Only the Try subprocess feeds the
        // metadata of the outer outputs.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
        getTransformer().addRule(outputExtender.makePassThroughRule());
        outputExtender.start();

    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        // Without a license the operator stops with a user error before any subprocess runs.
        if (!isLicensed) {
            throw new UserError(this, "toolkit.license_exceeded_functionality");
        }

        ExecutionUnit tryUnit = getSubprocess(0);
        ExecutionUnit catchUnit = getSubprocess(1);

        // Clearing both inner sinks first keeps data left from an earlier execution from being
        // passed out as if this run had produced it.
        tryUnit.getInnerSinks().clear(Port.CLEAR_DATA);
        catchUnit.getInnerSinks().clear(Port.CLEAR_DATA);

        // One first attempt plus the retry count. With retry on and number_of_retries 2, the loop
        // runs Try up to three times; with retry off it runs once.
        int retries = getParameterAsBoolean(PARAMETER_ENABLE_RETRIES) ? getParameterAsInt(PARAMETER_NUMBER_OF_RETRIES) : 0;
        int retryDelay = getParameterAsInt(PARAMETER_RETRY_DELAY);

        boolean success = false;
        Throwable error = null;
        for (int i = 0; i <= retries && !success; i++) {
            try {
                // Inputs are handed over again on every attempt. Because the output pass-through
                // is inside the try block, a failure while passing outputs also counts as a failed
                // attempt.
                inputExtender.passDataThrough(0);
                tryUnit.execute();
                outputExtender.passDataThrough(0);
                success = true;
            } catch (SkipIterationException skipIteration) {
                throw skipIteration;
            } catch (ProcessStoppedException e) {
                throw e;
            } catch (Throwable e) {
                error = e;
                if (retryDelay > 0) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(retryDelay);
                    } catch (InterruptedException e1) {
                        // Don't worry about it
                    }
                }
            }
        }
        // Reached only after all attempts failed; error then holds the Throwable from the last
        // attempt.
        if (!success && error != null) {

            if (getParameterAsBoolean(PARAMETER_LOG_ERROR)) {
                Logger logger = LogService.getRoot();
                if (isParameterSet(PARAMETER_LOG_ERROR_MESSAGE)) {
                    logger.log(Level.WARNING, getParameterAsString(PARAMETER_LOG_ERROR_MESSAGE));
                }
                if (getParameterAsBoolean(PARAMETER_LOG_PROCESS_POSITION)) {
                    logger.log(Level.WARNING, "Ignored Error was from here:");

                    // Logging the position of the error inside the process.
                    List<String> processTreeList = getProcess().getRootOperator().createProcessTreeList(4, "", "", getProcess().getCurrentOperator(),
                            "--->");
                    // The tree lines mark the process's current operator with the arrow, and each
                    // line becomes its own warning record.
                    for (String logEntry : processTreeList) {
                        logger.log(Level.WARNING, logEntry);
                    }

                }
                if (getParameterAsBoolean(PARAMETER_LOG_STACK_TRACE)) {
                    logger.log(Level.WARNING, "Stack Trace:");

                    // The full stack trace is rendered into one string so it goes into a single
                    // log record.
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    error.printStackTrace(pw);
                    String message = sw.toString();
                    logger.log(Level.WARNING, message);
                }
            }
            // The macros are set before the Catch subprocess executes, so its operators can read
            // the error details.
            if (isParameterSet(PARAMETER_MESSAGE_MACRO)) {
                String message = error.getMessage();
                // An error without a message still sets the macro, using a fixed placeholder text.
                if (message == null) {
                    message = "No message.";
                }
                getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_MESSAGE_MACRO), message);
            }
            if (isParameterSet(PARAMETER_TYPE_MACRO)) {
                // Stores the fully qualified class name, for example
                // java.lang.IllegalStateException.
                getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_TYPE_MACRO), error.getClass().getName());
            }
            if (isParameterSet(PARAMETER_TRACE_MACRO)) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                error.printStackTrace(pw);
                String message = sw.toString();
                getProcess().getMacroHandler().addMacro(getParameterAsString(PARAMETER_TRACE_MACRO), message);
            }

            // Catch gets the same outer inputs that Try got, and its inner sinks become the outer
            // outputs. An error thrown here leaves the operator unhandled.
            inputExtender.passDataThrough(1);
            catchUnit.execute();
            outputExtender.passDataThrough(1);
        }

    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        ParameterType type = new ParameterTypeString(PARAMETER_MESSAGE_MACRO,
                "A name of a macro that should contain message of the error for the error handling.", "exception", false);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_TYPE_MACRO,
                "A name of a macro that should contain the the type of the error for the error handling.", "", false);
        types.add(type);
        type = new ParameterTypeString(PARAMETER_TRACE_MACRO,
                "A name of a macro that should contain the the trace of the error for the error handling.", "", false);
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_ENABLE_RETRIES,
                "If enabled, the try subprocess will be executed again. This might help if a resource was temporarily unavailable.", false, true);
        types.add(type);

        // Allowed range is 1 or more, with a default of 2. Like the delay below, it depends on the
        // retry flag.
        type = new ParameterTypeInt(PARAMETER_NUMBER_OF_RETRIES, "The number of times the subprocess will be executed before giving up.", 1,
                Integer.MAX_VALUE, 2, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_RETRIES, true, true));

        types.add(type);
        // The default of 0 means failed attempts are retried with no wait.
        type = new ParameterTypeInt(PARAMETER_RETRY_DELAY, "The delay in milliseconds before the process will be executed again..", 0,
                Integer.MAX_VALUE, 0, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_RETRIES, true, true));
        types.add(type);

        types.add(new ParameterTypeBoolean(PARAMETER_LOG_ERROR,
                "If enabled, the operator will write a log entry when an error is encountered. This can be used for debugging, while it should be disabled when this is expected logic.",
                false, true));

        type = new ParameterTypeString(PARAMETER_LOG_ERROR_MESSAGE,
                "The message that will be written when an error is encountered. Can be used to insert specific identifiers to search for in logs.",
                "Error in \'%{process_name}\' was ignored.", false);
        // The message, position and stack-trace settings all depend on the log_error flag.
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_LOG_PROCESS_POSITION,
                "If enabled, the operator will write the position of the error in the inner process into the log when an error is encountered.", false,
                false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));
        types.add(type);

        type = new ParameterTypeBoolean(PARAMETER_LOG_STACK_TRACE,
                "If enabled, the operator will write the stack trace of the error into the log when an error is encountered.", false, false);
        type.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_LOG_ERROR, false, true));
        types.add(type);
        return types;
    }

    /**
     * Identifies the extension product this operator belongs to.
     */
    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }
}
