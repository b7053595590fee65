/*
 * Source of a parameter's selectable options. Lambdas can implement it, and listener registration
 * does nothing by default, which suits options that never change.
 */
package com.elnoza.gui.parameter.provider;

import java.util.List;

/**
 * Provides the options a parameter offers for selection; they may change over time.
 */
@FunctionalInterface
public interface OptionsProvider {

	/**
	 * @return the options to choose from
	 */
	List<String> getOptions();

	/**
	 * Informs the listener whenever the options change. Options that never change need no
	 * listeners.
	 */
	default void addOptionsChangeListener(OptionsChangeListener listener) {}

	/**
	 * This does nothing by default, matching the no-op addOptionsChangeListener.
	 */
	default void removeOptionsChangeListener(OptionsChangeListener listener) {}
}
