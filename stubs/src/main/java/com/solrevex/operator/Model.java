/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;

/**
 * A model learned from data, applied to example sets.
 */
public interface Model extends IOObject {

	/** @return the example set with the model's results added */
	ExampleSet apply(ExampleSet exampleSet) throws OperatorException;
}
