package com.elnoza.operator.loops;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.CollectingOneToOneExtender;
import com.elnoza.process.ports.OneToManyExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

import java.util.List;

/**
 * 
 * {@link ParallelLoopingOperatorChain} is an abstract class for looping operator chains whose
 * iterations may be executed in parallel.
 */
public abstract class ParallelLoopingOperatorChain extends ParallelOperatorChain {
	/** The output extender; collects the results of the subprocess. */
	protected final CollectingOneToOneExtender outputExtender;
	/** The loop extender; passes inner results to the next iteration and the outputs. */
	protected final OneToManyExtender loopExtender;
	/** The input extender; it does not need to use a filter. */
	protected final OneToOneExtender inputExtender;

	public ParallelLoopingOperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);
		// All three extenders attach to subprocess 0, so subclasses must pass at least one
		// subprocess name.
		outputExtender = new CollectingOneToOneExtender("output collector", getSubprocess(0).getInnerSinks(), getOutputPorts());
		// Each inner sink of the loop extender feeds both the next iteration's inner source and an
		// outer output port.
		loopExtender = new OneToManyExtender("loop", getSubprocess(0).getInnerSinks(), new OutputPorts[] { getSubprocess(0).getInnerSources(), getOutputPorts() });
		inputExtender = new OneToOneExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());

		loopExtender.start();
		inputExtender.start();
		outputExtender.start();
		// Rule order follows the metadata flow: inputs reach the inner sources before the
		// subprocess transform runs. Loop and output rules come after it so they see the inner
		// sinks' metadata.
		getTransformer().addRule(inputExtender.makePassThroughRule());
		getTransformer().addRule(new MDTransformationRule() {

			public void transformMD() {
				List<OneToManyExtender.PortRow> portRows = loopExtender.getPortRows();
				int i = 0;
				// The i-th input pair feeds the i-th loop row. Inputs beyond the number of rows
				// get no loop metadata.
				for (PortPairExtender.PortPair pair : inputExtender.getManagedPairs()) {
					MetaData inData = pair.getInputPort().getMetaData();
					if (i < portRows.size()) {
						for (OutputPort outputPort : portRows.get(i++).getOutputPorts()) {
							if (inData != null) {
								// Cloned per output port so each port gets its own history entry;
								// null metadata is delivered as null.
								inData = inData.clone();
								inData.addToHistory(outputPort);
							}
							outputPort.deliverMD(inData);
						}
					}
				}
			}
		});
		getTransformer().addRule(new SubprocessTransformRule(getSubprocess(0)));
		getTransformer().addRule(loopExtender.makePassThroughRule());
		getTransformer().addRule(outputExtender.makePassThroughRule());
	}

	@Override
	public final void doWork(boolean isLicensed) throws OperatorException {
		// Cleared before each run so collected results from a previous execution are not carried
		// over.
		outputExtender.reset();
		doWork(isLicensed, checkParallelizability());
	}

	/**
	 * Implement the workflow as needed to achieve the same results in parallel
	 * 
	 * 
	 * @param isLicensed
	 * @param parallelizable
	 * 
	 * 
	 * @throws OperatorException
	 */
	public abstract void doWork(boolean isLicensed, boolean parallelizable) throws OperatorException;

	/**
	 * A connected loop extender makes each iteration depend on the previous one's output.
	 */
	@Override
	protected boolean checkParallelizability() {
		// we only parallelize if the loopExtender is not connected
		return super.checkParallelizability() & !loopExtender.isConnected();
	}
}
