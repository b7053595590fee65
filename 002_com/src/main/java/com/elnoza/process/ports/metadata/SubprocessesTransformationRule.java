/*
 * Meta data rule for a whole operator chain: on each call it walks the chain's subprocesses in
 * list order and runs a SubprocessTransformRule on each.
 */
package com.elnoza.process.ports.metadata;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.SubprocessTransformRule;

/**
 * Transforms the meta data through every subprocess of a chain, in order.
 */
public class SubprocessesTransformationRule implements MDTransformationRule {

    private final OperatorChain chain;

    public SubprocessesTransformationRule(OperatorChain chain) {
        this.chain = chain;
    }

    @Override
    public void transformMD() {
        for (ExecutionUnit subprocess : chain.getSubprocesses()) {
            // A new rule is made per subprocess on every call and nothing is kept between calls,
            // so subprocesses added to the chain later are covered too.
            new SubprocessTransformRule(subprocess).transformMD();
        }
    }
}
