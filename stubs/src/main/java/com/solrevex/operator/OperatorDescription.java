/*
 * Part of the stand-in of the Solrevex host (stubs/): only what the extensions call.
 */
package com.solrevex.operator;

/**
 * Describes an operator class; the stand-in has no descriptor files, so the key is the class name.
 */
public class OperatorDescription {

	private final Class<? extends Operator> operatorClass;
	private final String key;

	public OperatorDescription(Class<? extends Operator> operatorClass) {
		this(operatorClass.getName(), operatorClass);
	}

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this.key = key;
		this.operatorClass = operatorClass;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return operatorClass.getSimpleName();
	}

	/** Creates a new operator of this description through its (OperatorDescription) constructor. */
	public Operator createOperatorInstance() throws OperatorException {
		try {
			return operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new OperatorException("Cannot create operator " + key + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new OperatorException("Cannot create operator " + key + ": " + e, e);
		}
	}
}
