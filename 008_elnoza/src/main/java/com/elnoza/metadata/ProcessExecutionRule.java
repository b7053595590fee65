package com.elnoza.metadata;

import com.elnoza.operator.process.ExecuteProcessOperator;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

/**
 * Meta data transformation rule tied to an execute-process operator; its transformMD performs no
 * transformation.
 */
public class ProcessExecutionRule implements MDTransformationRule {

    /** the cached process */
    private Process cachedProcess = null;

    /** the operator this rule belongs to */
    private ExecuteProcessOperator operator;

    public ProcessExecutionRule(ExecuteProcessOperator operator) {
        this.operator = operator;
    }

    @Override
    public void transformMD() {
    }
}
