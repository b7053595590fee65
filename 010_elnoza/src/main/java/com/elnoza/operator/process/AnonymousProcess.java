package com.elnoza.operator.process;

import com.solrevex.ProcessListener;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObjectMap;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.report.ReportStream;
import com.solrevex.tools.XMLException;

import java.io.IOException;
import java.util.Map;

/**
 * Process built from XML that runs nested inside a parent process, sharing the parent's stop and
 * pause state, object cache and report streams.
 */
public final class AnonymousProcess extends com.solrevex.Process {

    private final IOContainer input;
	private final com.solrevex.Process parentProcess;

	/**
	 * Constructor for AnonymousProcess.
     * 
     * @param xmlString
     *            the string that represents a process in form of an XML document
     * @param input
     * @param parentProcess
     * @throws IOException
     *             if the setup of the process fails
     * @throws XMLException
     *             if the process xml representation is malformed
     */
    public AnonymousProcess(final String xmlString, final IOContainer input, final com.solrevex.Process parentProcess) throws IOException, XMLException {
		super(xmlString);

        this.input = input;
        this.parentProcess = parentProcess;
        // Forwards inner operator start and finish events to the parent's root operator so the
        // parent reflects the nested run's progress.
        getRootOperator().addProcessListener(new ProcessListener() {

            @Override
            public void processStarts(com.solrevex.Process process) {}

            @Override
            public void processStartedOperator(com.solrevex.Process process, Operator op) {
                parentProcess.getRootOperator().processStartedOperator(op);
            }

            @Override
            public void processFinishedOperator(com.solrevex.Process process, Operator op) {
                parentProcess.getRootOperator().processFinishedOperator(op);
            }

            @Override
            public void processEnded(com.solrevex.Process process) {}
        });
	}

	@Override
	public boolean shouldStop() {
		// Stops when either this process or its parent is asked to stop.
		return super.shouldStop() || parentProcess.shouldStop();
	}

	@Override
	public boolean shouldPause() {
		// Pausing follows the parent only.
		return parentProcess.shouldPause();
	}

	public void pause(Operator operator, IOContainer ioContainer, int breakpointType) {
		// do not pause subprocess
	}

	@Override
	public IOObjectMap getIOObjectCache() {
		// Shares the parent's cache, so objects cached by inner operators are visible to the
		// parent and the other way round.
		return parentProcess.getIOObjectCache();
	}

	@Override
	public ReportStream getReportStream(String repository) {
		// A local stream takes precedence; the parent's is used only when none exists here.
		ReportStream stream = super.getReportStream(repository);
		if (stream == null) {
			stream = parentProcess.getReportStream(repository);
		}
		return stream;
	}

	public boolean hasSaveDestination() {
		return true;
	}

	/**
	 * @return the process this one runs inside
	 */
	public com.solrevex.Process getParentProcess() {
		return parentProcess;
	}

	/**
     * Runs this process with the given input, verbosity level and macros.
     * 
     * @param input
     * @param verbosityLevel
     * @param contextMacros
     * @return the results of the run
     * @throws OperatorException
     */
    public IOContainer runAnonymously(IOContainer input, int verbosityLevel, Map<String, String> contextMacros) throws OperatorException {
		return run(input, verbosityLevel, contextMacros);
	}
}
