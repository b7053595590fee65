/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * The meta data rules of an operator, applied in order.
 */
public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	public void addRuleAtBeginning(MDTransformationRule rule) {
		rules.add(0, rule);
	}

	public void addPassThroughRule(InputPort inputPort, OutputPort outputPort) {
		addRule(new PassThroughRule(inputPort, outputPort, false));
	}

	public void addGenerationRule(OutputPort outputPort, Class<? extends IOObject> dataClass) {
		addRule(new GenerateNewMDRule(outputPort, dataClass));
	}

	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			rule.transformMD();
		}
	}
}
