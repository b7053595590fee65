/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObject;

/** Meta data of a model: the meta data of the example set it was trained on. */
public class ModelMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final ExampleSetMetaData trainingSetMetaData;

	public ModelMetaData(Class<? extends IOObject> modelClass, ExampleSetMetaData trainingSetMetaData) {
		super(modelClass);
		this.trainingSetMetaData = trainingSetMetaData;
	}

	public ExampleSetMetaData getTrainingSetMetaData() {
		return trainingSetMetaData;
	}
}
