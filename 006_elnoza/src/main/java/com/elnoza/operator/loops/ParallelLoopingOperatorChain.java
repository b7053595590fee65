/*
 * Wires the ports and metadata rules of a chain with one subprocess: outer inputs feed the inner
 * sources, loop ports take inner sink results back to both the inner sources and the outer
 * outputs, and collector ports link inner sinks to outer outputs. The constructor starts the three
 * extenders and then registers five transformation rules in the order that metadata flows through
 * these ports. A connected loop port also blocks parallel execution.
 */
package com.elnoza.operator.loops;

import com.elnoza.operator.ParallelOperatorChain;
import com.elnoza.process.ports.CollectingOneToOneExtender;
import com.elnoza.process.ports.OneToManyExtender;
import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

import java.util.List;

/**
 * The Class ParallelLoopingOperatorChain. This operator chain provides a {@link SubprocessTransformRule}
 * for its inner subprocess as well as {@link MDTransformationRule}s for its loop-input and loop-iteration
 * results. Loop inputs are passed to the inner sources as well as to the outputs, and the collected
 * inner results are delivered to the output collector ports.
 * 
 *
 */
public abstract class ParallelLoopingOperatorChain extends ParallelOperatorChain {

    /**
     * Field initializers run after the super constructor returns, so subprocess 0 and the outer
     * ports already exist when these three extenders are built on them.
     */
    protected final CollectingOneToOneExtender outputExtender = new CollectingOneToOneExtender("output collector", getSubprocess(0).getInnerSinks(), getOutputPorts());

    protected final OneToManyExtender loopExtender = new OneToManyExtender("loop", getSubprocess(0).getInnerSinks(), new OutputPorts[] { getSubprocess(0).getInnerSources(), getOutputPorts() });

    protected final OneToOneExtender inputExtender = new OneToOneExtender("in", getInputPorts(), getSubprocess(0).getInnerSources());

    public ParallelLoopingOperatorChain(OperatorDescription description, String... subprocessNames) {
        super(description, subprocessNames);
        loopExtender.start();
        inputExtender.start();
        outputExtender.start();
        // Rule order follows the metadata path: outer inputs to inner sources, then seeding of the
        // loop ports, then the subprocess itself, then inner sinks out through the loop and
        // collector ports.
        getTransformer().addRule(inputExtender.makePassThroughRule());
        getTransformer().addRule(new MDTransformationRule() {

            @Override
            public void transformMD() {
                // The i-th managed input pair seeds the i-th loop row; with two input pairs and
                // one loop row, only the first input's metadata is delivered and the second is
                // skipped.
                List<OneToManyExtender.PortRow> portRows = loopExtender.getPortRows();
                int i = 0;
                for (PortPairExtender.PortPair pair : inputExtender.getManagedPairs()) {
                    MetaData inData = pair.getInputPort().getMetaData();
                    if (i < portRows.size()) {
                        for (OutputPort outputPort : portRows.get(i++).getOutputPorts()) {
                            // Each port in the row gets a clone with that port added to its
                            // history, so no two ports share one metadata object; null metadata is
                            // delivered as null without cloning.
                            if (inData != null) {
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
    protected boolean checkParallelizability() {
        // The non-short-circuit & evaluates both sides; a connected loop port alone makes the
        // chain report that it cannot run in parallel.
        return super.checkParallelizability() & !loopExtender.isConnected();
    }

}
