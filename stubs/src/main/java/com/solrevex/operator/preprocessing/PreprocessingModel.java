/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.preprocessing;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

/**
 * A model learnt from an example set that changes example sets the same way, e.g. a
 * discretization.
 */
public abstract class PreprocessingModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/** @return the example set changed by the model; the given one stays as it was */
	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;
}
