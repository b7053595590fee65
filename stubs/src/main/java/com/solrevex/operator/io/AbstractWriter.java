/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

/**
 * Base of operators that write their input somewhere and pass it on.
 */
public abstract class AbstractWriter<T extends IOObject> extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input");
	private final OutputPort outputPort = getOutputPorts().createPort("through");
	private final Class<T> savedClass;

	public AbstractWriter(OperatorDescription description, Class<T> savedClass) {
		super(description);
		this.savedClass = savedClass;
	}

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(write(inputPort.getData(savedClass)));
	}

	/** Writes the object. @return the object to pass on */
	public abstract T write(T object) throws OperatorException;
}
