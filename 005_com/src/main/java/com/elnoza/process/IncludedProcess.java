/*
 * Runs a process parsed from XML text or a stream as a child of the process that owns the given
 * operator, and shares that parent's state. The constructors store the operator and call
 * initProcess, which forwards operator start and finish events to the parent's root operator,
 * copies sessions when the parent provides them, and wraps this process's context in a
 * DelegatingProcessContext tied to the parent. After that, stop checks combine both processes,
 * while pausing, the IO object cache, the macro handler and the save destination come solely from
 * the parent. Report streams fall back to the parent's.
 */
package com.elnoza.process;

import com.elnoza.singularity.server.DelegatingProcessContext;
import com.elnoza.webapp.SessionProvider;
import com.solrevex.MacroHandler;
import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectMap;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.report.ReportStream;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fork of the original process to implement shouldStop and ioobject cache of the parent. This gives
 * the ability to stop a process from outside the executing thread and execute subprocesses using
 * parent ioobject cache.
 */
public class IncludedProcess extends Process implements SessionProvider {

    /**
     * Sessions keyed by session type; this process is the target of SessionProvider.copySessions
     * in initProcess, and getSessionsMap exposes the map read-only.
     */
    private Map<String, Object> sessionMap = new HashMap<>();

    /**
     * Set in initProcess; most overrides below dereference it, so they assume initProcess has
     * already run.
     */
    private Process             parentProcess;

    private Operator            executingOperator;

    public IncludedProcess(String xmlString, Operator executingOperator) throws IOException, XMLException {
        super(xmlString);
        this.executingOperator = executingOperator;
        // The parent is taken from the operator that runs this process, so that operator must
        // already belong to a process.
        initProcess(executingOperator.getProcess());
    }

    public IncludedProcess(InputStream inputStream, Operator executingOperator) throws IOException, XMLException {
        super(inputStream);
        this.executingOperator = executingOperator;
        initProcess(executingOperator.getProcess());
    }

    public void initProcess(Process parentProcess) {
        this.parentProcess = parentProcess;
        // Only operator-level events are forwarded; the process start and end callbacks are empty,
        // so those events stay local to this process.
        getRootOperator().addProcessListener(new ProcessListener() {

            @Override
            public void processStarts(Process process) {

            }

            @Override
            public void processStartedOperator(Process process, Operator op) {
                parentProcess.getRootOperator().processStartedOperator(op);

            }

            @Override
            public void processFinishedOperator(Process process, Operator op) {
                parentProcess.getRootOperator().processFinishedOperator(op);

            }

            @Override
            public void processEnded(Process process) {

            }

        });
        // Sessions are copied only when the parent itself keeps sessions; otherwise this process
        // starts with an empty map.
        if (SessionProvider.isSessionProvider(parentProcess)) {
            SessionProvider.copySessions(parentProcess, this);
        }
        // Wraps the context this process currently has. The wrapper's constructor pushes that
        // context's macros into the parent's macro handler, which is also the handler
        // getMacroHandler returns.
        setContext(new DelegatingProcessContext(parentProcess, getContext()));
    }

    @Override
    public boolean shouldStop() {
        // True when either this process or its parent was asked to stop, so stopping the parent
        // also stops this child.
        return super.shouldStop() || parentProcess.shouldStop();
    }

    @Override
    public boolean shouldPause() {
        // Pausing follows the parent alone; this process's own pause state is not consulted.
        return parentProcess.shouldPause();
    }

    public void pause(Operator operator, IOContainer iocontainer, int breakpointType) {
        // only the top level process can pause
    }

    @Override
    public IOObjectMap getIOObjectCache() {
        // Stores and lookups go to the parent's cache, so objects cached by either process are
        // visible to the other.
        return parentProcess.getIOObjectCache();
    }

    @Override
    public MacroHandler getMacroHandler() {
        return parentProcess.getMacroHandler();
    }

    /**
     * Does nothing, so the parent's macro handler, which this process uses, keeps its macros.
     */
    public void clearMacros() {
        // nothing should happen
    }

    @Override
    public ReportStream getReportStream(String reportUsingProcess) {
        ReportStream stream = super.getReportStream(reportUsingProcess);
        if (stream == null) {
            // if no stream is available, look for a stream provided by a parent process
            stream = parentProcess.getReportStream(reportUsingProcess);
        }
        return stream;
    }

    @Override
    public boolean hasSaveDestination() {
        return parentProcess.hasSaveDestination();
    }

    /**
     * Public entry point that runs this process on the given input with the given log verbosity
     * through the inherited run.
     */
    public IOContainer runIncluded(IOContainer inputContainer, int logVerbosity) throws OperatorException {
        return run(inputContainer, logVerbosity);
    }

    @Override
    public void setSession(String sessionType, Object session) {
        sessionMap.put(sessionType, session);

    }

    @Override
    public Object getSession(String sessionType) {
        return sessionMap.get(sessionType);
    }

    @Override
    public Map<String, Object> getSessionsMap() {
        // Returns a read-only view; entries can only be changed through setSession.
        return Collections.unmodifiableMap(sessionMap);
    }

    public Process getParentProcess() {
        return parentProcess;
    }

    /**
     * Returns the parent executed {@link Operator#getExecutionUnit() ExecutionUnit}
     */
    public ExecutionUnit getParentExecutionUnit() {
        // Uses the operator passed at construction, not the parent process, to find the execution
        // unit that operator runs in.
        return executingOperator.getExecutionUnit();
    }
}
