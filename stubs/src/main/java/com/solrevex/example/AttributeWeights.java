/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.example;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Weights of the attributes of an example set, by name.
 */
public class AttributeWeights extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final Map<String, Double> weights = new LinkedHashMap<>();

	public AttributeWeights(ExampleSet exampleSet) {
		// the weights are set one by one
	}

	public void setWeight(String name, double weight) {
		weights.put(name, weight);
	}

	/** @return the weight of the attribute, NaN if it has none */
	public double getWeight(String name) {
		return weights.getOrDefault(name, Double.NaN);
	}

	@Override
	public String toString() {
		return "AttributeWeights " + weights;
	}
}
