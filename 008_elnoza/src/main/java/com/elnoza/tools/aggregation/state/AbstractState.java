/*
 * Base of an aggregation's running state, typed by its own subclass so that setValues takes the
 * same kind of state. The constructor records whether missing values are ignored, then calls init
 * and then setDefaultValues.
 */
package com.elnoza.tools.aggregation.state;

/**
 * The running state of an aggregation, updated value by value.
 *
 * @param <T>
 *            the type of the state itself
 */
public abstract class AbstractState<T extends AbstractState<T>> {

	/**
	 * Whether missing values are left out of the aggregation
	 */
	protected final boolean ignoreMissings;

	public AbstractState(boolean ignoreMissings) {
		this.ignoreMissings = ignoreMissings;
		// init must come before setDefaultValues so that the reset can fill the fields init
		// creates. Both calls run before the subclass's own field initializers, so a field set by
		// an initializer is assigned only after these calls.
		init();
		setDefaultValues();
	}

	/**
	 * Sets up the fields the state needs before its values are set.
	 */
	protected void init() {}

	/**
	 * @return the aggregated value
	 */
	public abstract double getResult();

	/**
	 * Resets the state to that of no values.
	 */
	public abstract void setDefaultValues();

	/**
	 * Takes over the values of another state.
	 */
	public abstract void setValues(T state);
}
