/*
 * Base for licensed operator chains whose iterations may run in parallel. It adds a boolean
 * parameter, off by default, that subclasses read through checkParallelizability and may restrict
 * further. It also offers helpers that give each iteration its own copies of the data.
 */
package com.elnoza.operator;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link LicensedOperatorChain} whose iterations may run in parallel, each on its own copy of
 * the operator and of the data.
 */
public abstract class ParallelOperatorChain extends LicensedOperatorChain {

	/** Whether iterations may run in parallel. */
	public static final String PARAMETER_ENABLE_PARALLEL_EXECUTION = "enable_parallel_execution";

	public ParallelOperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description, subprocessNames);
	}

	/**
	 * @return whether the iterations may run in parallel: as the parameter says; subclasses add
	 *         their own conditions
	 */
	protected boolean checkParallelizability() {
		// Only the parameter is read here; overriding methods can add further conditions.
		return getParameterAsBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION);
	}

	/** @return a copy of each object, null where the object is null */
	protected <T extends IOObject> List<T> getDataCopy(List<T> data) {
		// The copies keep the original order and size, and a null entry stays null in its place.
		List<T> copies = new ArrayList<>(data.size());
		for (T object : data) {
			copies.add(getDataCopy(object));
		}
		return copies;
	}

	/** @return a copy of the object, or null for null */
	@SuppressWarnings("unchecked")
	protected <T extends IOObject> T getDataCopy(T data) {
		// The cast is unchecked because copy is declared to return IOObject; it relies on copy
		// returning an object of the same type.
		return data == null ? null : (T) data.copy();
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The new parameter is appended after those of the parent class.
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_ENABLE_PARALLEL_EXECUTION,
				"Whether the iterations run in parallel, each on a copy of this operator.", false));
		return types;
	}
}
