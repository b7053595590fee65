package com.elnoza.rule.validation;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaDataError;

import java.util.Collection;

/**
 * 
 * Abstract class for Meta Data validation
 * 
 *
 */
public abstract class AbstractMetaDataValidationRule implements MDTransformationRule {

	protected final ExampleSetMetaData actualMetadata;
	protected final InputPort inPort;

	/**
	 * basic constructor
	 * 
	 * @param inputPort
	 */
	protected AbstractMetaDataValidationRule(InputPort inputPort) {
		this.inPort = inputPort;
		// The port's meta data is read and cast once, when the rule is built. So the port must
		// already hold example set meta data at that point.
		this.actualMetadata = (ExampleSetMetaData) inputPort.getMetaData();
	}

	/**
	 * should be implemented by subclass to validate given MetaData
	 * 
	 * @return
	 */
	protected abstract Collection<MetaDataError> validate();

	/**
	 * adds sequentially errors from collection to input port
	 */
	@Override
	public void transformMD() {
		Collection<MetaDataError> validationErrors = validate();
		// A null or empty result from validate() adds nothing to the port.
		if (validationErrors != null && !validationErrors.isEmpty()) {
			validationErrors.forEach(inPort::addError);
		}
	}
}
